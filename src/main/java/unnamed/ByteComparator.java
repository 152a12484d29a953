/*
 * Orders raw byte records by the 4-byte tag read at offset 0. Records carrying the second tag are
 * parsed as AnnotationRecord and ranked among themselves by a flag bit in modifiedTime, then by
 * endOffset for flagged pairs, then by recordType.
 */
package unnamed;

public final class ByteComparator {
    /**
     * Sort order for records keyed by the leading 4-byte tag. Records with tag 1112555858 come
     * first (two of them compare equal). Records with tag 1112231243 come after all others. Any
     * other pair compares equal.
     */
    public final int compare(byte[] first, byte[] second) {
        int firstTag = ByteReader.peekInt(first, 0,  true);
        int secondTag = ByteReader.peekInt(second, 0,  true);
        if (firstTag == 1112555858) {
            return secondTag == 1112555858 ? 0 : -1;
        }
        if (secondTag == 1112555858) {
            return 1;
        }
        // Inside this block at least one tag matches. A matching first with a non-matching second
        // gives 1, and the reverse gives -1 through the final else. Only pairs where both tags
        // match reach the parse below.
        if (firstTag == 1112231243 || secondTag == 1112231243) {
            if (firstTag == 1112231243 || secondTag != 1112231243) {
                if (firstTag != 1112231243 && secondTag == 1112231243) {
                    return -1;
                } else if (firstTag == 1112231243 && secondTag != 1112231243) {
                    return 1;
                } else {
                    AnnotationRecord firstRecord;
                    AnnotationRecord secondRecord;
                    // If either record fails to parse, the pair counts as equal instead of
                    // breaking the sort.
                    try {
                        firstRecord = new AnnotationRecord(first);
                        secondRecord = new AnnotationRecord(second);
                    } catch (Exception e) {
                        return 0;
                    }

                    // Bit 64 of modifiedTime splits the records: unflagged ones sort before
                    // flagged ones.
                    boolean firstFlagged = (firstRecord.modifiedTime & 64) != 0;
                    if (firstFlagged != ((secondRecord.modifiedTime & 64) != 0)) {
                        if (firstFlagged) {
                            return 1;
                        } else {
                            return -1;
                        }
                    } else {
                        // Only flagged pairs compare endOffset first; unflagged pairs go straight
                        // to recordType. Two flagged records with endOffset 10 and 20 give -1
                        // without reaching recordType.
                        if (firstFlagged) {
                            if (firstRecord.endOffset < secondRecord.endOffset) {
                                return -1;
                            }

                            if (firstRecord.endOffset > secondRecord.endOffset) {
                                return 1;
                            }
                        }

                        if (firstRecord.recordType < secondRecord.recordType) {
                            return -1;
                        } else if (firstRecord.recordType > secondRecord.recordType) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                }
            } else {
                return -1;
            }
        } else {
            return 0;
        }
    }
}
