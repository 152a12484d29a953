/*
 * Answers questions about tag codes from packed lookup tables. Each charFlagTable entry keeps a
 * class number in its low five bits. Its bits 0x20, 0x40, 0x80 and 0x100 are read by separate
 * predicates. mayContain and hasBitInPairTable test one bit in a row of maskTable or maskPairs
 * picked by an index. No index is range-checked, so an out-of-table value throws
 * ArrayIndexOutOfBoundsException.
 */
package unnamed;

public final class CharClassTable {
  public static boolean isKnownTag(short c) {
    if((charFlagTable[c] & 0x20) != 0) {
      return true;
    }
    return false;
  }
  
  public static boolean isEmptyElement(short c) {
    if((charFlagTable[c] & 0x80) != 0) {
      return true;
    }
    return false;
  }
  
  public static boolean closesMatching(short c) {
    if((charFlagTable[c] & 0x40) != 0) {
      return true;
    }
    return false;
  }
  
  /**
   * Bits 4 to 7 are set in 0xF0, so this is true only for classes 4, 5, 6 and 7.
   */
  public static boolean isInBitMask(short c) {
    if((1 << tagClass(c) & 0xF0) != 0) {
      return true;
    }
    return false;
  }
  
  /**
   * The argument is a class number, not a code; 0x452 has bits 1, 4, 6 and 10 set, so only those
   * classes match.
   */
  public static boolean matchesByClass(byte c) {
    if((1 << c & 0x452) != 0) {
      return true;
    }
    return false;
  }
  
  public static byte tagClass(short c) {
    // The mask 0x1F limits the class to 0 through 31.
    return (byte)(charFlagTable[c] & 0x1F);
  }
  
  public static boolean hasFlag100(short c) {
    if((charFlagTable[c] & 0x100) != 0) {
      return true;
    }
    return false;
  }
  
  /**
   * maskTable has 18 entries, so openClass must be below 18. kind picks the bit within the row.
   */
  public static boolean mayContain(byte openClass, byte kind) {
    if((maskTable[openClass] & (long)1 << (long)kind) != 0) {
      return true;
    }
    return false;
  }
  
  /**
   * useSecond reads column 1 of the maskPairs row, otherwise column 0; index must be below the 18
   * rows.
   */
  public static boolean hasBitInPairTable(boolean useSecond, byte index, byte bit) {
    if(useSecond) {
      if((maskPairs[index][1] & (long)1 << (long)bit) != 0) {
        return true;
      }
    }
    else {
      if((maskPairs[index][0] & (long)1 << (long)bit) != 0) {
        return true;
      }
    }
    return false;
  }
  
  public static final int[][] maskPairs = {
    { 0, 1 },
    { 0, 56839 },
    { 0, 4 },
    { 261879, 261879 },
    { 261655, 261655 },
    { 261687, 261687 },
    { 261751, 261751 },
    { 0, 261751 },
    { 0, 0 },
    { 0, 261639 },
    { 261639, 261639 },
    { 0, 261639 },
    { 0, 4103 },
    { 0, 261879 },
    { 0, 32768 },
    { 0, 32768 },
    { 56839, 56839 },
    { 0, 131072 }
  };

  public static final int[] maskTable = {
    0xFFFF6A8F, 0xFFFF6A8F, 0x00020004, 0xFFFF6A8F, 0x0003FE87, 0x00000010,
    0x00000020, 0x00000060, 0xFFFF6A8F, 0x00000400, 0xFFFF6A8F, 0xFFFF7A8F,
    0xFFFF6A8F, 0xFFFF6A8F, 0x00008000, 0x00008000, 0xFFFF6A8F, 0x00000000
  };

  public static final short[] charFlagTable = {
/*00*/ 0, 40, 35, 162, 162, 291, 35, 33,
/*08*/ 33, 33, 33, 33, 33, 32, 32, 32,
/*10*/ 32, 32, 32, 32, 32, 32, 32, 32,
/*18*/ 32, 32, 32, 32, 32, 32, 32, 97,
/*20*/ 160, 162, 33, 97, 48, 32, 43, 43,
/*28*/ 108, 41, 106, 106, 39, 101, 100, 100,
/*30*/ 32, 49, 162, 0, 0, 0, 0, 0,
/*38*/ 256, 0, 0, 0, 0, 0, 0, 0,
/*40*/ 162, 34, 256, 34, 162, 256, 0, 256,
/*48*/ 256, 102, 102, 102, 34, 162, 32, 32,
/*50*/ 35, 45, 174, 174, 46, 47, 111, 46,
/*58*/ 430, 0, 0, 0, 256, 256, 0, 0,
/*60*/ 256, 256, 256, 256, 256, 0, 0, 256,
/*68*/ 0, 256, 0, 0, 0, 0, 0, 256,
/*70*/ 256, 0, 0, 305, 256, 256, 49, 49,
/*78*/ 0, 162, 99, 0, 0, 0, 0, 0,
/*80*/ 0, 0, 0, 0, 32, 256, 32, 0,
/*88*/ 0, 99, 256, 0, 288, 288, 0, 162,
/*90*/ 256, 256, 0, 256, 0
    };
}
