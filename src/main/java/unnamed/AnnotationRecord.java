/*
 * Holds one annotation and converts it to and from a byte layout of fifteen ints followed by
 * optional note bytes. The raw-bytes constructor checks a leading magic int, skips past a length
 * int, and reads the six final header fields. It then reads the optional paragraph, word and note
 * ints and the trailing note bytes. serialize writes the same layout back, big-endian through
 * DataOutputStream. Optional fields missing from the input keep -1, and the note array stays
 * empty.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public final class AnnotationRecord {
  public final int recordType;
  public final int recordId;
  public final int startOffset;
  public final int endOffset;
  public final int createdTime;
  public final int modifiedTime;
  /**
   * These optional ints use -1 to mean "not present"; both constructors set -1 before anything
   * else.
   */
  public int startParagraph;
  public int endParagraph;
  public int startWord;
  public int endWord;
  public int noteStartOffset;
  public int noteEndOffset;
  public int noteFlags;

  /**
   * Bytes that follow the fifteen ints; never null here, and empty by default.
   */
  private byte[] noteData;

  public AnnotationRecord(int recordType, int recordId, int startOffset, int endOffset, int created, int modified) {
    startParagraph = -1;
    endParagraph = -1;
    startWord = -1;
    endWord = -1;

    noteStartOffset = -1;
    noteEndOffset = -1;
    noteFlags = -1;
    noteData = new byte[0];
    
    this.recordType = recordType;
    this.recordId = recordId;
    this.startOffset = startOffset;
    this.endOffset = endOffset;
    this.createdTime = created;
    this.modifiedTime = modified;
  }

  /**
   * An EOF within the magic, length or six header ints becomes a RecordFormatException. An EOF in
   * the later part is swallowed, so a header-only record still parses. Any optional ints read
   * before the data ran out are kept.
   */
  public AnnotationRecord(byte[] raw) throws RecordFormatException {
    startParagraph = -1;
    endParagraph = -1;
    startWord = -1;
    endWord = -1;

    noteStartOffset = -1;
    noteEndOffset = -1;
    noteFlags = -1;
    noteData = new byte[0];

    ByteReader reader;
    
    try {
      reader = new ByteReader(raw, true);

      if(reader.readInt() != 1112231243) {
        throw new RecordFormatException("Not an annotation");
      }
    
      int length = reader.readInt();
      if(length == 52) {
        raw.getClass();
      }
    
      recordType = reader.readInt();
      recordId = reader.readInt();
      startOffset = reader.readInt();
      endOffset = reader.readInt();
      createdTime = reader.readInt();
      modifiedTime = reader.readInt();
    }
    catch(EOFException ex) {
      throw new RecordFormatException("Annotation corrupted");
    }

    try {
      startParagraph = reader.readInt();
      endParagraph = reader.readInt();
      startWord = reader.readInt();
      endWord = reader.readInt();

      noteStartOffset = reader.readInt();
      noteEndOffset = reader.readInt();
      noteFlags = reader.readInt();

      noteData = reader.readBytes(-1);
    }
    catch(EOFException ex) {
    }
  }

  public final byte[] serialize() {
    ByteArrayOutputStream byteOut = new ByteArrayOutputStream(60);
    DataOutputStream out = new DataOutputStream(byteOut);
    
    try {
      out.writeInt(1112231243);
      // The length counts the thirteen ints after this field (52 bytes) plus the note bytes. For
      // example, 10 note bytes give 62 here and a 70-byte result.
      out.writeInt(52 + noteData.length);
      out.writeInt(recordType);
      out.writeInt(recordId);
      out.writeInt(startOffset);
      out.writeInt(endOffset);
      out.writeInt(createdTime);
      out.writeInt(modifiedTime);
      out.writeInt(startParagraph);
      out.writeInt(endParagraph);
      out.writeInt(startWord);
      out.writeInt(endWord);
      out.writeInt(noteStartOffset);
      out.writeInt(noteEndOffset);
      out.writeInt(noteFlags);
      // Flushing first keeps the ints ahead of the note bytes, which are written straight into
      // byteOut.
      out.flush();
      byteOut.write(noteData, 0, noteData.length);
      return byteOut.toByteArray();
    }
    catch(IOException ex) {
      // Callers get null instead of an exception if a write fails.
      return null;
    }
  }
}
