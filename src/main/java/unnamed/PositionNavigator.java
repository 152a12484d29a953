package unnamed;

public final class PositionNavigator {
  private PositionNavigator() {}

  /**
   * Returns the tab stop before or after font, clamped to the first and last stop; with no stops,
   * the current size.
   */
  public static int getAdjacentOffset(FontWrapper currentItem, int font, boolean forward) {
    int[] fonts = currentItem.getTabStops();
    if(fonts.length == 0) {
      return currentItem.getSize();
    }

    // findIndex returns the stop equal to the value (the stops are not sorted: 8, 0, 16), or the length.
    int index = findIndex(fonts, font);
    if(forward) {
      index++;
    }
    else {
      index--;
    }
    if(index < 0) {
      index = 0;
    }
    if(index >= fonts.length) {
      index = fonts.length - 1;
    }
    return fonts[index];
  }

  public static FontWrapper seekOffset(int step, FontWrapper currentItem, int spacing) {
    int[] fonts = currentItem.getTabStops();
    if(fonts.length == 0) {
      return currentItem;
    }
    
    int index = findIndex(fonts, spacing);
    // A step of 3 keeps the found index; smaller steps move back, larger ones forward.
    index += step - 3;
    if(index < 0) {
      index = 0;
    }
    if(index >= fonts.length) {
      index = fonts.length - 1;
    }
    return currentItem.deriveSize(fonts[index]);
  }

  private static int findIndex(int[] offsets, int pos) {
    int i = 0;
    while(i < offsets.length && offsets[i] != pos) {
      i++;
    }
    
    return i;
  }

  /**
   * Cycles to the next face name, wrapping to the first; an unknown name yields index 0 because
   * the search returns the length.
   */
  public static String nextSectionTitle(FontWrapper currentItem, FontFactory sect) {
    String[] faceNames = sect.getFaceNames();
    if(faceNames.length == 0) {
      return currentItem.getFamilyName();
    }

    int faceIndex = indexOfTitle(faceNames, currentItem.getFamilyName());
    faceIndex++;
    if(faceIndex >= faceNames.length) {
      faceIndex = 0;
    }

    return faceNames[faceIndex];
  }

  private static int indexOfTitle(String[] titles, String currentTitle) {
    int i = 0;
    // Names compare after trimming surrounding whitespace.
    while(i < titles.length && !titles[i].trim().equals(currentTitle.trim())) {
      i++;
    }
    
    return i;
  }
}
