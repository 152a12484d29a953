/*
 * Base class for laid-out text elements, each carrying a style plus position, level, row and
 * column values. lastFont and lastColor are shared by all instances until reset clears them.
 * Subclasses override the is-methods, getLength and visit, and resolveSize turns flagged size
 * values into plain numbers.
 */
package unnamed;

public abstract class Element {

    // Static shared state
    public static FontWrapper lastFont = null;
    public static int lastColor = -1;

    public static void reset() {
        lastFont = null;
        lastColor = -1;
    }

    public TextStyle style;   // Current style
    public int startX = 0;
    public int accumulated = 0;
    public int extent;
    public int level;
    public int row;
    public int column;
    public int index = -1;

    // Default behavior
    public boolean isBreak() { return false; }
    public boolean isSpace() { return false; }
    public boolean isHyphen() { return false; }
    public int getLength() { return 0; }
    
    // Common behavior
    public void advance(int pos, int limit) {
        // Adds the distance from column to pos only while level is below limit.
        if (level < limit) {
            accumulated += pos - column;
        }
    }

    public void visit(Content content) {}

    // Resolve flagged percentage or em-scaled values
    public static int resolveSize(int value, int percentBase, int emSize) {
        // FLAG_EM is tested first, so a value with both flags counts as em. FLAG_PERCENT | 50 with
        // base 300 gives 150, FLAG_PERCENT | 150 gives 150 unscaled, FLAG_EM | 3 with em 12 gives
        // 36, and a value still negative after clearing the flags gives 0.
        if ((value & CommandInterpreter.FLAG_MASK) == 0) {
            return value;
        }
        
        if ((value & CommandInterpreter.FLAG_EM) == CommandInterpreter.FLAG_EM) {
            value &= ~CommandInterpreter.FLAG_MASK;
            if (value < 0) return 0;
            return value * emSize;
        }
        
        if ((value & CommandInterpreter.FLAG_PERCENT) == CommandInterpreter.FLAG_PERCENT) {
            value &= ~CommandInterpreter.FLAG_MASK;
            if (value < 0) return 0;
            if (value > 100) return value;
            return (percentBase * value) / 100;
        }
        
        return value;
    }

}
