/*
 * Describes one link within a text run: its span as offset and end, where -1 means unknown, a kind
 * that parse decides from a StyleStack, and the url, label or dial argument that go with it. parse
 * stores an internal type code, and getType maps that code to the caller-facing code, falling back
 * to the defaultType given at construction. The copying constructor splits a link in two at a
 * position.
 */
package unnamed;

public final class LinkInfo {

    public final int defaultType;
    public int offset = -1;
    public int end = -1;

    private int type = 0;

    private int targetPos = -1;
    public String url = null;
    public String label = null;
    public String dialArgument = null;

    public LinkInfo(int i) {
        this.defaultType = i;
    }

    /**
     * Splits at position i: the copy starts at 0 and keeps the rest of the span, and the source is
     * cut to end at i. A source ending at 10 split at 4 ends at 4, and the copy ends at 6.
     */
    public LinkInfo(LinkInfo linkInfo, int i) {
        this.defaultType = linkInfo.defaultType;
        this.targetPos = linkInfo.targetPos;
        this.offset = 0;
        this.end = linkInfo.end != -1 ? linkInfo.end - i : linkInfo.end;
        this.type = linkInfo.type;
        this.url = linkInfo.url;
        this.label = linkInfo.label;
        this.dialArgument = linkInfo.dialArgument;
        linkInfo.end = i;
    }

    /**
     * The first matching rule wins. A target position beats the URL checks, which beat the script
     * checks.
     */
    public final boolean parse(StyleStack styleStack) {
        int textStart = styleStack.valueOf((short) 59);
        this.targetPos = textStart;
        if (textStart != -1) {
            this.type = 3;
            return true;
        }
        styleStack.textOf((short) 92);
        this.url = styleStack.textOf((short) 97);
        if (this.url != null) {
            String str = this.url.toLowerCase();
            if (str.startsWith("http")) {
                this.type = 1;
                return true;
            } else if (str.length() > 0 && str.charAt(0) == '$') {
                this.type = 30;
                return true;
            } else if (str.startsWith("oeb:livebook")) {
                this.type = 12;
                return true;
            }
        }
        String script = styleStack.textOf((short) 117);
        if (script == null) {
            return false;
        }
        if (script.toLowerCase().startsWith("index_search(")) {
            this.type = 31;
            return true;
        }
        if (script.toLowerCase().startsWith("window.dial('") || script.toLowerCase().startsWith("dial('")) {
            this.type = 32;
            // For dial('123') the quotes sit at 5 and 9, so the argument is 123. Without a closing
            // quote the result is false, but the type stays 32.
            int indexOf = script.indexOf("'");
            int indexOf2 = script.indexOf("'", indexOf + 1);
            if (indexOf >= 0 && indexOf2 >= 0) {
                this.dialArgument = script.substring(indexOf + 1, indexOf2);
                return true;
            }
            return false;
        }
        return false;
    }

    public final void setOffset(int i) {
        // Moves the link while keeping its length. Offset 2 and end 7 moved to 10 gives end 15; an
        // unknown end (-1) stays unknown.
        if (this.end != -1)
            this.end = (this.end - this.offset) + i;
        this.offset = i;
    }

    public final int getTargetPos() {
        // A negative target is stored as 0, so later calls also return 0.
        if (this.targetPos < 0) {
            this.targetPos = 0;
        }
        return this.targetPos;
    }

    public final int getNumericValue() {
        return new TextBuffer(this.url).parseInt(1);
    }

    public final int getType() {
        // Type 3, set for target positions, has no mapping here and reports defaultType; type 32,
        // for example, reports 7.
        if (this.type == 1) {
            return 1;
        }
        if (this.type == 12) {
            return 2;
        }
        if (this.type == 30) {
            return 3;
        }
        if (this.type == 31) {
            return 4;
        }
        if (this.type == 32) {
            return 7;
        }
        return this.defaultType;
    }
}
