/*
 * Reads a run of consecutive chunks that list per-record lengths, and maps between 1-based record
 * numbers and positions. Each chunk is checked for the magic value and keeps its entry count, a
 * checkpoint offset for every 2^blockShift entries, and its raw bytes; the first chunk also
 * carries one base value per block. Lookups start from the nearest checkpoint and add 16-bit
 * lengths read from the raw bytes. All fields are static, so building another table replaces this
 * data. If count is below 1 or parsing fails, blockBase is left null.
 */
package unnamed;

public final class PageOffsetTable {
    private static int recordMagic = 1145132112;
    private static int headerSize = 12;
    private static int blockCount;
    private static int blockShift;
    private static int[] blockEntries;
    private static int[] blockBase;
    private static int[][] blockOffsets;
    private static byte[][] blockData;

    public PageOffsetTable(ChunkSource source, int firstChunk, int count) {
        if (count < 1) {
            blockBase = null;
            return;
        } else {
            PageOffsetTable.blockCount = count;
            blockEntries = new int[PageOffsetTable.blockCount];
            blockBase = new int[blockCount];
            blockOffsets = new int[blockCount][];
            blockData = new byte[blockCount][];
            blockData[0] = source.readChunk(firstChunk);
            ByteReader reader = new ByteReader(blockData[0], true);

            try {
                // Header fields are read in this order: magic, header size, one skipped byte, the
                // shift, a 16-bit entry count, then blockCount base ints and the first block's
                // checkpoints.
                if (reader.readInt() == recordMagic && reader.readInt() == headerSize) {
                    reader.skip(1);
                    blockShift = reader.readByte() & 255;
                    blockEntries[0] = reader.readShort() & '\uffff';

                    int offset;
                    int checkpoints;
                    for (offset = 0; offset < blockCount; ++offset) {
                        blockBase[offset] = reader.readInt();
                    }

                    // There is one checkpoint per 2^blockShift entries, rounded up; 100 entries
                    // with shift 4 give (99>>4)+1 = 7.
                    checkpoints = (blockEntries[0] - 1 >> blockShift) + 1;
                    blockOffsets[0] = new int[checkpoints];

                    for (offset = 0; offset < checkpoints; ++offset) {
                        blockOffsets[0][offset] = reader.readInt();
                    }

                    for (offset = 1; offset < blockCount; ++offset) {
                        blockData[offset] = source.readChunk(firstChunk + offset);
                        ByteReader blockReader = new ByteReader(blockData[offset], true);
                        if (blockReader.readInt() != recordMagic) {
                            throw new Exception("File corrupted OR book not supported");
                        }

                        // Later chunks skip the size field, the spare byte and the shift byte (6
                        // bytes) and reuse the first chunk's shift.
                        blockReader.skip(6);
                        blockEntries[offset] = blockReader.readShort() & '\uffff';
                        checkpoints = (blockEntries[offset] - 1 >> blockShift) + 1;
                        blockOffsets[offset] = new int[checkpoints];

                        for (int j = 0; j < checkpoints; ++j) {
                            blockOffsets[offset][j] = blockReader.readInt();
                        }
                    }

                } else {
                    throw new Exception("File corrupted OR book not supported");
                }
            } catch (Exception e) {
                // Any exception ends up here, including the bad-magic ones thrown above.
                blockBase = null;
            }
        }
    }

    public final int uncompressedSize(int index) {
        int block;
        int remaining;
        // Turns the 1-based index into a block and a 0-based entry by subtracting block counts.
        // With counts 100 and 80, index 130 gives block 1, entry 29.
        for (block = 0, remaining = index - 1; remaining >= blockEntries[block]; remaining -= blockEntries[block++]) {
        }

        return readEntry(block, remaining);
    }

    private static int readEntry(int block, int index) {
        byte[] data = blockData[block];
        // Entries follow the 12-byte header and the 4-byte checkpoints, plus the base values in
        // block 0; each entry takes 2 bytes.
        int headerOffset = headerSize + ((blockEntries[block] - 1 >> blockShift) + 1 << 2) + (index << 1);

        // The first block also holds the per-block base values
        if (block == 0) {
            headerOffset += blockCount << 2;
        }

        // An index past the data reads the last two bytes instead of throwing.
        if (headerOffset >= data.length - 1) {
            headerOffset = data.length - 2;
        }

        // Read big-endian 16-bit value
        return (data[headerOffset++] & 0xFF) << 8 | (data[headerOffset] & 0xFF);
    }

    public final int recordForPage(int position) {
        int block = 0;
        do {
            // Picks the first block whose base value is at least position.
            if (blockBase[block] >= position) {
                // The checkpoint at or before position gives a start offset and its first entry.
                // Lengths are then added until a record extends past position.
                int slot = binarySearch(blockOffsets[block], position);
                int start = blockOffsets[block][slot];
                int entry = slot << blockShift;
                int preceding = 0;
                for (int k = 0; k < block; ++k) {
                    preceding += blockEntries[k];
                }
                do {
                    int length = readEntry(block, entry);
                    if (start + length > position) {
                        // The result is 1-based and includes the entries of earlier blocks.
                        return entry + 1 + preceding;
                    }
                    ++entry;
                    start += length;
                } while (entry < blockEntries[block]);
                return entry + 1 + preceding;
            }
            ++block;
        } while (block < blockBase.length);

        // A position above every base returns the total entry count.
        int total = 0;

        for (int k = 0; k < blockBase.length; ++k) {
            total += blockEntries[k];
        }

        return total;
    }

    public final int offsetForPage(int index) {
        int block;
        int remaining;
        for (block = 0, remaining = index - 1; remaining >= blockEntries[block]; remaining -= blockEntries[block++]) {
        }

        // Starts at the checkpoint for the entry's group and adds the lengths before it. With
        // shift 4, entry 37 starts from checkpoint 2 (entry 32) and adds entries 32 to 36.
        int slot = remaining >> blockShift;
        int result = blockOffsets[block][slot];
        for (int k = slot << blockShift; k < remaining; ++k) {
            result += readEntry(block, k);
        }
        return result;
    }

    /**
     * Returns the index of an exact match, or else of the last element below target. With
     * [0,10,20], target 15 gives 1 and target -5 gives -1.
     */
    private static int binarySearch(int[] array, int target) {
        int low = 0;
        int high = array.length - 1;

        while (low < high) {
            int mid = low + high >> 1;
            int value = array[mid];
            if (value < target) {
                low = mid + 1;
                continue;
            }
            if (value <= target) {
                return mid;
            }
            high = mid - 1;
        }

        int result = low;
        if (array[result] > target) {
            result--;
        }
        return result;
    }
}
