package unnamed;

/**
 * Static helpers only; no instances are made.
 */
public final class FontStepper {
  private FontStepper() {}

  /**
   * Returns the font size before or after size, clamped to the first and last size; with no sizes,
   * the current size.
   */
  public static int getAdjacentSize(FontWrapper font, int size, boolean forward) {
    int[] sizes = font.getSizes();
    if(sizes.length == 0) {
      return font.getSize();
    }

    // findIndex returns the size equal to the value (the sizes are not sorted: 8, 0, 16), or the length.
    int index = findIndex(sizes, size);
    // An unknown size gives the length here. Both directions then clamp to the last size: for {8,
    // 0, 16} and size 12, either way gives 16.
    if(forward) {
      index++;
    }
    else {
      index--;
    }
    if(index < 0) {
      index = 0;
    }
    if(index >= sizes.length) {
      index = sizes.length - 1;
    }
    return sizes[index];
  }

  public static FontWrapper stepSize(int step, FontWrapper font, int baseSize) {
    int[] sizes = font.getSizes();
    if(sizes.length == 0) {
      return font;
    }
    
    // If baseSize is not found, this starts at the length, so any step of 3 or more yields the
    // last size.
    int index = findIndex(sizes, baseSize);
    // A step of 3 keeps the found index; smaller steps move back, larger ones forward.
    index += step - 3;
    if(index < 0) {
      index = 0;
    }
    if(index >= sizes.length) {
      index = sizes.length - 1;
    }
    return font.deriveSize(sizes[index]);
  }

  private static int findIndex(int[] sizes, int size) {
    int i = 0;
    while(i < sizes.length && sizes[i] != size) {
      i++;
    }
    
    return i;
  }

  /**
   * Cycles to the next face name, wrapping to the first; an unknown name yields index 0 because
   * the search returns the length.
   */
  public static String nextFaceName(FontWrapper font, FontFactory fonts) {
    String[] faceNames = fonts.getFaceNames();
    if(faceNames.length == 0) {
      return font.getFamilyName();
    }

    int faceIndex = indexOfFace(faceNames, font.getFamilyName());
    // The last face wraps round to the first.
    faceIndex++;
    if(faceIndex >= faceNames.length) {
      faceIndex = 0;
    }

    return faceNames[faceIndex];
  }

  private static int indexOfFace(String[] faceNames, String faceName) {
    int i = 0;
    // Names compare after trimming surrounding whitespace.
    while(i < faceNames.length && !faceNames[i].trim().equals(faceName.trim())) {
      i++;
    }
    
    return i;
  }
}
