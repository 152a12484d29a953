/*
 * Applies formatting opcodes to a TextStyle by looking each opcode up in TextTables and replacing
 * style with new instances, and sets mode from alignment codes. context is the font of the style
 * given at construction, and it is the base for resetting size, boldness or the whole style. For
 * style kind 5, applyOpcode runs size, bold, italic, underline, strike, baseline and face changes
 * in that order, each starting from the style left by the previous change. The row's attribute
 * kind then decides whether alignment and indent, or size values, are taken from the StyleStack.
 */
package unnamed;

public final class CommandInterpreter {
  private final FontFactory renderer;
  private final FontWrapper context;
  public TextStyle style;
  public short mode;
  public String label = null;

  /**
   * Bit flags packed into size values: the sign bit, bit 30, bit 29 and bit 28; FLAG_MASK equals
   * FLAG_PERCENT | FLAG_EM.
   */
  public static int FLAG_NEGATIVE = Integer.MIN_VALUE;
  public static int FLAG_RELATIVE = 1073741824;
  public static int FLAG_PERCENT = 536870912;
  public static int FLAG_EM = 268435456;
  public static int FLAG_MASK = 805306368;
  public static boolean underlineLinks;
  public static int linkColor;

  public CommandInterpreter(FontFactory renderer, TextStyle style, short mode) {
    this.renderer = renderer;
    this.context = style.font;
    this.style = style;
    this.mode = mode;
  }

  /**
   * Copies every field, so both interpreters share the renderer, base font and style objects.
   */
  public CommandInterpreter(CommandInterpreter other) {
    this.renderer = other.renderer;
    this.context = other.context;
    this.style = other.style;
    this.mode = other.mode;
    this.label = other.label;
  }

  /**
   * Replaces style with one whose font gains underlining when underlineLinks is set, passing
   * linkColor and copying the other values from the current style.
   */
  public final void rebuildStyle() {
    FontWrapper font = style.font;
    style = new TextStyle(
        font.deriveStyle(
            font.isBold(),
            font.isItalic(),
            underlineLinks | font.isUnderlined()),
        style.underlined,
        linkColor,
        style.originY,
        style.offset,
        style.width);
  }

  public final void applyOpcode(short opcode, StyleStack stack) {
    short rowIndex;
    // Opcodes past the end of the index table, or mapped to -1, are ignored.
    if (opcode >= TextTables.indexTable.length || (rowIndex = TextTables.indexTable[opcode]) == -1)
      return;
    switch (TextTables.rowTables[rowIndex][TextTables.styleKind]) {
      // Kind 4 discards the current style and mode and starts again from the base font.
      case 4:
        style = new TextStyle(context, false, 0, 0xffffff, 0, 0);
        mode = 0;
        break;
      case 5:
        switch (TextTables.rowTables[rowIndex][TextTables.sizeChange]) {
          // Steps the size sizeSteps times to an adjacent size; the flag passed is true for change
          // 1 and false for change 2.
          case 1:
          case 2:
            {
              byte count = TextTables.rowTables[rowIndex][TextTables.sizeSteps];
              FontWrapper font;
              int size = (font = style.font).getSize();
              for (int step = 0; step < count; step++)
                size =
                    FontStepper.getAdjacentSize(
                        font, size, TextTables.rowTables[rowIndex][TextTables.sizeChange] == 1);
              style = new TextStyle(style, font.deriveSize(size));
              break;
            }
          // Applies step sizeSteps + 2, measured against the base font's size.
          case 3:
            {
              byte count = TextTables.rowTables[rowIndex][TextTables.sizeSteps];
              style =
                  new TextStyle(
                      style,
                      FontStepper.stepSize(count + 2, style.font, context.getSize()));
              break;
            }
          // Restores the base font's size.
          case 4:
            style = new TextStyle(style, style.font.deriveSize(context.getSize()));
            break;
        }
        switch (TextTables.rowTables[rowIndex][TextTables.boldChange]) {
          // Change 3 sets bold when the row's bold value is positive and otherwise returns to the
          // base font's boldness; change 4 always returns to the base.
          case 3:
            {
              if (TextTables.rowTables[rowIndex][TextTables.bold] > 0) {
                FontWrapper font = style.font;
                style =
                    new TextStyle(style, font.deriveStyle(true, font.isItalic(), font.isUnderlined()));
              } else {
                FontWrapper font = style.font;
                style =
                    new TextStyle(
                        style, font.deriveStyle(context.isBold(), font.isItalic(), font.isUnderlined()));
              }
              break;
            }
          case 4:
            {
              FontWrapper font = style.font;
              style =
                  new TextStyle(style, font.deriveStyle(context.isBold(), font.isItalic(), font.isUnderlined()));
              break;
            }
        }
        // Unlike bold, italic and underline change 3 use the row value as an explicit on or off,
        // and change 4 clears the attribute instead of restoring the base font.
        switch (TextTables.rowTables[rowIndex][TextTables.italicChange]) {
          case 3:
            {
              if (TextTables.rowTables[rowIndex][TextTables.italic] > 0) {
                FontWrapper font = style.font;
                style =
                    new TextStyle(style, font.deriveStyle(font.isBold(), true, font.isUnderlined()));
              } else {
                FontWrapper font = style.font;
                style =
                    new TextStyle(style, font.deriveStyle(font.isBold(), false, font.isUnderlined()));
              }
              break;
            }
          case 4:
            {
              FontWrapper font = style.font;
              style =
                  new TextStyle(style, font.deriveStyle(font.isBold(), false, font.isUnderlined()));
              break;
            }
        }
        switch (TextTables.rowTables[rowIndex][TextTables.underlineChange]) {
          case 3:
            {
              if (TextTables.rowTables[rowIndex][TextTables.underline] > 0) {
                FontWrapper font = style.font;
                style =
                    new TextStyle(style, font.deriveStyle(font.isBold(), font.isItalic(), true));
              } else {
                FontWrapper font = style.font;
                style =
                    new TextStyle(
                        style, font.deriveStyle(font.isBold(), font.isItalic(), false));
              }
              break;
            }
          case 4:
            {
              FontWrapper font = style.font;
              style =
                  new TextStyle(style, font.deriveStyle(font.isBold(), font.isItalic(), false));
              break;
            }
        }
        // The strike row sets the boolean held in the style and keeps its offset.
        switch (TextTables.rowTables[rowIndex][TextTables.strikeChange]) {
          case 3:
            if (TextTables.rowTables[rowIndex][TextTables.strike] > 0)
              style = new TextStyle(style, true, style.offset);
            else
              style = new TextStyle(style, false, style.offset);
            break;
          case 4:
            style = new TextStyle(style, false, style.offset);
            break;
        }
        // Shifts 6 and 7 replace the offset with half the base font height, positive and negative;
        // a height of 15 gives 7 and -7.
        switch (TextTables.rowTables[rowIndex][TextTables.baselineShift]) {
          case 6:
            {
              int half = context.getHeight() >> 1;
              style = new TextStyle(style, style.underlined, half);
              break;
            }
          case 7:
            {
              int half = -(context.getHeight() >> 1);
              style = new TextStyle(style, style.underlined, half);
              break;
            }
        }
        // Face 2 builds a font in the renderer's face, keeping the current size, bold, italic and
        // underline.
        switch (TextTables.rowTables[rowIndex][TextTables.face]) {
          case 2:
            {
              FontWrapper font = style.font;
              style =
                  new TextStyle(
                      style,
                      renderer.createFont(
                          renderer.getFaceName(),
                          font.getSize(),
                          font.isBold(),
                          font.isItalic(),
                          font.isUnderlined()));
              break;
            }
        }
        break;
    }
    if (TextTables.rowTables[rowIndex][TextTables.attributeKind] == 1) {
      int code;
      // A stack value of -1 keeps the row's own alignment when it is non-zero. Codes 17, 18, 19,
      // 20 and 22 map to modes 1, 3, 2, 4 and 5, and any other value leaves mode unchanged.
      switch (code = stack.valueOf((short) 51)) {
        case -1:
          if (TextTables.rowTables[rowIndex][TextTables.alignment] != 0)
            mode = TextTables.rowTables[rowIndex][TextTables.alignment];
          break;
        case 17:
          mode = 1;
          break;
        case 18:
          mode = 3;
          break;
        case 19:
          mode = 2;
          break;
        case 20:
          mode = 4;
          break;
        case 22:
          mode = 5;
          break;
      }
      // A positive indent widens the style by indent times the base height, so 2 and 12 add 24.
      // listMark becomes 1 when listKind is 1 and stack value 66 is 46.
      if (TextTables.rowTables[rowIndex][TextTables.indent] > 0) {
        byte flagBits = TextTables.rowTables[rowIndex][TextTables.listMark];
        if (TextTables.rowTables[rowIndex][TextTables.listKind] == 1) {
          int code2;
          switch (code2 = stack.valueOf((short) 66)) {
            case 46:
              flagBits = 1;
              break;
            default:
              flagBits = TextTables.rowTables[rowIndex][TextTables.listMark];
          }
        }
        style =
            new TextStyle(
                style,
                style.width + (TextTables.rowTables[rowIndex][TextTables.indent] * context.getHeight()),
                TextTables.rowTables[rowIndex][TextTables.listKind],
                flagBits);
      }
    } else if (TextTables.rowTables[rowIndex][TextTables.attributeKind] == 0) {
      int size;
      // A positive stack value 52 goes straight to the TextStyle(style, int) constructor.
      if ((size = stack.valueOf((short) 52)) > 0) style = new TextStyle(style, size);
      int bits;
      if ((bits = stack.valueOf((short) 109)) != -1) {
        int relative = ((bits & FLAG_RELATIVE) != 0) ? 1 : 0;
        // When the sign bit is set, the flag bits are filled back in so the value stays a negative
        // int; otherwise they are cleared. For example, 0x40000002 is relative 2 and gives step 5,
        // while 0xCFFFFFFE becomes -2 and gives step 1.
        int magnitude =
            ((bits & FLAG_NEGATIVE) != 0)
                ? bits | FLAG_MASK | FLAG_RELATIVE
                : bits & ~(FLAG_MASK | FLAG_RELATIVE);
        // Absolute values are used only from 1 to 7, and any other value leaves the style
        // unchanged.
        if (relative != 0) {
          style =
              new TextStyle(
                  style, FontStepper.stepSize(magnitude + 3, style.font, context.getSize()));
        } else if (magnitude > 0 && magnitude < 8) {
          style =
              new TextStyle(
                  style, FontStepper.stepSize(magnitude, style.font, context.getSize()));
        }
      }
    }
  }

  /**
   * Returns the current style's font, not the base font held in context.
   */
  public final FontWrapper getContext() {
    return style.font;
  }
}
