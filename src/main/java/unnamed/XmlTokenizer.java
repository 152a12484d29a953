/*
 * Pull-style scanner over a StreamTextReader. Each next() call finds the next opening tag from
 * pos, sets tagName, attrs (when collectAttrs) and text, leaves pos where the scan stopped, and
 * returns false at the end of input. Closing tags, "<?" constructs and "<!" constructs
 * (allowComments stays false) are passed over. Text is captured only when the element's own
 * closing tag is the next '<' outside CDATA. For an element with children, text stays "" and pos
 * moves just past the opening tag, so later calls visit the children. depth tracks open elements,
 * and level reports the depth of the element just returned.
 */
package unnamed;

public final class XmlTokenizer {
    private final StreamTextReader source;
    public int pos = 0;                     // current position
    /**
     * Null after a next() call that returns false.
     */
    public String tagName = null;
    /**
     * Raw text between the tags, or "" when the element has child elements or no content.
     */
    private String text = null;
    /**
     * Depth of the element returned last, 1 for a top-level element.
     */
    public int level = 0;
    private int depth = 0;                  // depth counter
    /**
     * Counts next() calls, including the final one that returns false.
     */
    private int count = 0;                  // element count
    private boolean collectAttrs = false;
    private int start = 0;                  // position where the last scan began
    /**
     * Raw text between the tag name and '>', e.g. id="7" for <Genre id="7">; a self-closing tag
     * keeps its trailing '/'.
     */
    public String attrs = null;
    private boolean allowComments = false;

    public XmlTokenizer(StreamTextReader source, boolean collectAttrs) {
        this.source = source;
        this.collectAttrs = collectAttrs;
    }

    public final String getText() {
        return AttributeParser.unescapeHtml(this.text);
    }

    /**
     * Attributes must be written as name= followed directly by a quote. Example: in id="7"
     * xid='8', looking up id matches at 0, skips the quote and ends at the next '"', giving 7.
     */
    public final String getAttribute(String attr) {
        String search = new StringBuffer(String.valueOf(attr)).append("=").toString();
        int index;
        if (this.attrs == null) return null;
        // A match inside a longer name (href= in xhref=) is passed over.
        index = -1;
        // A match at index 0 is accepted, since nothing precedes it.
        do index = this.attrs.indexOf(search, index + 1); while (index > 0 && this.attrs.charAt(index - 1) > ' ');
        if (index == -1) return null;
        // The skipped extra character is the opening quote; the value ends at the same quote.
        index += search.length() + 1;
        // The closing quote must match the opening one, so a value may contain the other kind of
        // quote.
        int end = this.attrs.indexOf(this.attrs.startsWith("'", index - 1) ? "'" : "\"", index);
        if (end == -1) return null;
        return AttributeParser.unescapeHtml(this.attrs.substring(index, end));
    }

    /**
     * The raw source consumed by the last next() call, from where its scan began to pos.
     */
    public final String readRaw() {
        return this.source.substring(this.start, this.pos);
    }

    public final boolean next() {
        String cdataOpen = "<![CDATA[";
        String cdataClose = "]]>";

        // Initialize all possible tag data to "NULL" values.
        this.tagName = null;
        // Reset so that a call returning false leaves no data from the previous element.
        this.text = "";
        this.attrs = null;
        this.count++;
        this.start = this.pos;
        for (int i = this.pos; this.source.hasIndex(i); i++) {
            if (this.source.charAt(i) == '<') {
                this.source.substring(this.start, i);
                // A closing tag lowers depth and the scan jumps to its '>'.
                if (this.source.charAt(i + 1) == '/') {
                    --this.depth;
                    i = this.source.indexOf('>', i);
                } else if ((this.source.charAt(i + 1) != '!' || this.allowComments) && this.source.charAt(i + 1) != '?') {
                    ++this.depth;
                    // skip tag name (exit: first blank space, end tag or slash)
                    int itN = i;
                    // The name ends at the first space, '>', newline, tab or '/', e.g. <br/> gives
                    // "br".
                    for (int a = i; this.source.hasIndex(a); a++) {
                        if (this.source.charAt(a) == ' ' || this.source.charAt(a) == '>' ||
                            this.source.charAt(a) == '\n' || this.source.charAt(a) == '\t' || this.source.charAt(a) == '/')
                        {
                            itN = a;
                            break;
                        }
                    }
                    this.tagName = this.source.substring(i + 1, itN);
                    if (this.source.charAt(itN) != '>') {
                        // There is something else after the tag name (attributes), so find the end of tag.
                        int tagEnd = itN;
                        for (int a = itN; this.source.hasIndex(a); a++) {
                            if (this.source.charAt(a) == '>') {
                                tagEnd = a;
                                break;
                            }
                        }
                        // A tag like <br/> has nothing between the name and '>' but the '/', which
                        // gives an attrs of "/"; a bare <br /> gives "".
                        if (this.collectAttrs && tagEnd > itN) {
                            this.attrs = this.source.substring(itN + 1, tagEnd);
                        }
                        itN = tagEnd;
                    }
                    // self-closing element
                    if (this.source.charAt(itN - 1) == '/') {
                        this.pos = this.source.hasIndex(itN + 1) ? itN + 1 : itN;
                        this.level = this.depth;
                        --this.depth;
                        return true;
                    }
                    boolean inCdata = false;
                    boolean cdFound = false;
                    // Starts at the tag's '>' and looks for the next '<' that is not inside a
                    // CDATA section.
                    for (int a = itN; this.source.hasIndex(a); a++) {
                        if (this.source.startsWith(cdataOpen, a)) {
                            inCdata = true;
                            cdFound = true;
                        }
                        if (inCdata && this.source.startsWith(cdataClose, a)) {
                            inCdata = false;
                            a += cdataClose.length();
                        }
                        if (!inCdata && this.source.charAt(a) == '<') {
                            if (this.source.charAt(this.source.hasIndex(a + 1) ? a + 1 : a) == '/') {
                                if (this.source.substring(a + 2, a + 2 + this.tagName.length()).equals(this.tagName)) {
                                    // Text is taken only when at least one character lies between
                                    // '>' and '<', so <a></a> keeps text "".
                                    if (a - itN > 1) {
                                        // When CDATA was seen, its markers and the white space
                                        // around the text are dropped.
                                        this.text = cdFound
                                            ? StringUtil.replaceAll(StringUtil.replaceAll(this.source.substring(itN + 1, a), cdataOpen, ""), cdataClose, "").trim()
                                            : this.source.substring(itN + 1, a);
                                    }
                                    // pos moves past the closing tag's '>', and depth drops back,
                                    // since the element is complete.
                                    int close = this.source.indexOf('>', a);
                                    this.pos = this.source.hasIndex(close + 1) ? close + 1 : close;
                                    this.level = this.depth;
                                    --this.depth;
                                    return true;
                                }
                                // Another element's closing tag comes first, so the element stays
                                // open: depth is not lowered and pos resumes right after the
                                // opening tag.
                                this.level = this.depth;
                                this.pos = this.source.hasIndex(itN + 1) ? itN + 1 : itN;
                                return true;
                            }
                            // A child's opening tag comes first, so the element stays open, and
                            // the next call returns that child.
                            this.level = this.depth;
                            this.pos = this.source.hasIndex(itN + 1) ? itN + 1 : itN;
                            return true;
                        }
                    }
                }
            }
            // pos follows the scan, so after a false result it rests on the last index read.
            this.pos = i;
        }
        return false;
    }
}
