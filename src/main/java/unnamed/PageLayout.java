package unnamed;

import java.io.IOException;

/**
 * The pages of the open book: the page formatter turns the parser's tokens into laid-out pages
 * (ParagraphLayout into Composer), paints the current page, moves between pages and tells where
 * the page is in the book. One object serves as the engine's layout, navigator and progress part,
 * and as PageView's content (scrollTo).
 *
 * Positions are text offsets as the parser reports them. An item's index is the offset just past
 * its text. The source of start tells where the current page starts, the source of page where the
 * next one starts: the resume offset, the parser bytes and the open elements (ParserState).
 */
public final class PageLayout {
    // Tag and attribute ids (AttributeParser's name trie).
    private static final short TAG_A = 25;
    private static final short TAG_IMG = 50;
    private static final short TAG_HR = 33;
    private static final short TAG_LI = 40;
    private static final short ATTR_TITLE = 5;
    private static final short ATTR_ALIGN = 51;
    private static final short ATTR_COLOR = 52;
    private static final short ATTR_WIDTH = 54;
    private static final short ATTR_HEIGHT = 55;
    private static final short ATTR_RECINDEX = 58;

    /**
     * ScaleItem kind for a break value of TextTables columns 23 (before the element) and 24
     * (after it): 1 new line, 2 paragraph (height and first-line indent), 3 page break, 6 glue
     * between table cells, 7 forced line end; -1 none.
     */
    private static final int[] BREAKS = { -1, 1, 3, 4, -1, -1, 0, 5 };

    private final ReadingEngine engine;
    private final FontFactory fonts;
    private final ThumbnailGenerator images;
    private final ParagraphLayout paragraph = new ParagraphLayout();
    /**
     * pages holds the starts that previousPage returns to, and history the ones Back returns to.
     * Each holds 20.
     */
    private final ReadingHistory pages = new ReadingHistory(20);
    private final ReadingHistory history = new ReadingHistory(20);
    /**
     * start and page trade roles on nextPage, so no Composer is created per page.
     */
    private Composer start;
    Composer page;
    private BookPageReader reader;
    private ParserBase parser;
    private CommandInterpreter base;
    private ParserState state;
    private boolean atEnd;
    private int width;
    private int height;

    public PageLayout(ReadingEngine engine, FontFactory fonts, ThumbnailGenerator images) {
        this.engine = engine;
        this.fonts = fonts;
        this.images = images;
        this.start = new Composer(images, 0, 0);
        this.page = new Composer(images, 0, 0);
    }

    public final ReaderSettings getSettings() {
        return ParamStore.getInstance().primary;
    }

    public final FontWrapper getFont() {
        ReaderSettings s = getSettings();
        return fonts.createFont(s.faceName != null ? s.faceName : fonts.getDefaultFace(),
                s.fontSize >= 0 ? s.fontSize : fonts.getDefaultSize(), s.bold, false, false);
    }

    public final void setScreenSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Starts the book at position with a parser for its kind of text. */
    final void open(BookPageReader reader, int position) {
        this.reader = reader;
        // The index magic picks the tokenizer. Any other value gets the line-break parser.
        if (reader.index.magic == 1297039945)
            parser = new TextTokenizer(reader);
        else
            parser = new LineBreakParser(reader);
        pages.clear();
        history.clear();
        // Must come after reader is set, since setBase calls reader.setRowSize.
        setBase();
        show(position, false);
    }

    final void close() {
        reader = null;
        parser = null;
        page.reset();
        start.reset();
    }

    /** The base style from the settings, and the link style CommandInterpreter.rebuildStyle reads. */
    private void setBase() {
        ReaderSettings s = getSettings();
        CommandInterpreter.linkColor = s.linkColor;
        CommandInterpreter.underlineLinks = s.underlineLinks;
        FontWrapper font = getFont();
        base = new CommandInterpreter(fonts, new TextStyle(font, false, s.textColor, s.backColor, 0, 0), (short) 1);
        // Row size depends on the font height, so a font change needs setBase again.
        reader.setRowSize(width, height, font.getHeight());
    }

    public final void reformat() {
        if (reader == null)
            return;
        // Taken before the rebuild so that the same text stays on screen.
        int position = getPosition();
        // the kept page starts hold styles made from the old base: they go
        pages.clear();
        history.clear();
        setBase();
        show(position, false);
    }

    /**
     * Lays out the page at position with only html and body open. A position that is not a page
     * start (sync) is resynchronised at the next word or tag; plain text after its line or chunk.
     */
    private void show(int position, boolean sync) {
        ParserState open = new ParserState();
        // At 0 the parser starts fresh with nothing open. Otherwise html and body (ids 1 and 2)
        // are opened with two copies of the base style.
        if (position > 0) {
            parser.seek(position, sync, base);
            // The page starts where the parser actually landed, not at the requested offset.
            position = parser.position();
            open.tags.push((short) 1);
            open.tags.push((short) 2);
            open.styles.push(new CommandInterpreter(base));
            open.styles.push(new CommandInterpreter(base));
        }
        startAt(open, position, position, null);
    }

    /** Lays out the page whose start state was kept: the parser resumes there. */
    private void startAt(ParserState open, int position, int parsed, byte[] data) {
        // A copy, so layout does not change open, which is kept as start's source.
        state = new ParserState(open);
        parser.resume(position, parsed, base, state.tags, state.styles);
        try {
            if (data != null) {
                // Kept data starts with 8 bytes, bytes 4 to 7 holding the parsed offset that
                // parsedUpTo reads. The parser gets only what follows.
                byte[] rest = new byte[data.length - 8];
                System.arraycopy(data, 8, rest, 0, rest.length);
                parser.restoreState(rest);
            } else
                data = parser.saveState();
        } catch (IOException e) {
        }
        start.setSource(new ScaleItem(6, base.style, position), position, data, open);
        layoutPage();
    }

    /** The parser loop: fills page from the source of start until the page is full or the text ends. */
    private void layoutPage() {
        // margin is the side margin, spacing the top and bottom one, lineSpacing the line spacing
        // in eighths of a line (LayoutOptionsForm).
        ReaderSettings s = getSettings();
        paragraph.setStyle(parser.currentStyle());
        // For example, a width of 240 and margin 8 give lines from 8 to 232.
        paragraph.measurer.setBounds(s.margin, s.spacing, width - s.margin, height - s.spacing);
        paragraph.measurer.setSpacing(s.lineSpacing);
        boolean ok = paragraph.layoutParagraph(start, page);
        boolean[] isEnd = new boolean[1];
        boolean[] isEmpty = new boolean[1];
        // Set again only when the text ends on this page. nextPage refuses to move past a page
        // with atEnd set.
        atEnd = false;
        while (ok) {
            int type = parser.next();
            int position = parser.position();
            if (type == 0) {
                // the end of the text ends its last line; a line that does not fit goes on
                atEnd = paragraph.addItem(new ScaleItem(5, parser.currentStyle().style, position));
                break;
            } else if (type == 1)
                ok = addText(parser.currentBuffer(), parser.currentStyle().style, position);
            else if (type == 3)
                ok = paragraph.addItem(new ScaleItem(0, parser.currentStyle().style, position));
            else if (type == 2)
                ok = addTag(parser.tag(isEnd, isEmpty), isEnd[0], isEmpty[0], position);
        }
        byte[] data = null;
        try {
            data = parser.saveState();
        } catch (IOException e) {
        }
        // Records where the next page starts: the parser position, its saved state and a copy of
        // the open elements.
        paragraph.flush(parser.position(), data, new ParserState(state));
        paragraph.flushOutput();
        page.fontSize = base.style.font.getHeight();
        page.zoom = 1;
        // Link choice and selection belong to the old page's items.
        engine.links.selected = -1;
        engine.selection.clear();
        refreshHighlights(null);
    }

    /**
     * A text token. HTML text comes a word at a time, a plain-text line whole (in chunks of up to
     * 30 chars): its spaces become glue, and each word a run that ends at its own offset. All of
     * the token is added, as the parser has read it.
     */
    private boolean addText(TextBuffer text, TextStyle style, int position) {
        boolean ok = true;
        // For example, "ab cd" with position 10 gives the run "ab" at 7, glue at 8 and "cd" at 10.
        // Consecutive spaces give glue only.
        for (int i = 0, end; i < text.length; i = end + 1) {
            end = text.indexOf(' ', i, -1);
            if (end < 0)
                end = text.length;
            if (end > i)
                ok = paragraph.addItem(new TextRun(new TextBuffer(text.chars, text.start + i, end - i), style,
                        position - text.length + end)) && ok;
            if (end < text.length)
                ok = paragraph.addItem(new ScaleItem(0, style, position - text.length + end + 1)) && ok;
        }
        return ok;
    }

    /** A start or end tag: its breaks and style, links as marks, images, rules and bullets. */
    private boolean addTag(short tag, boolean isEnd, boolean isEmpty, int position) {
        // Tags past the table have no breaks.
        short row = tag < TextTables.indexTable.length ? TextTables.indexTable[tag] : -1;
        StyleStack attributes = parser.styleStack();
        boolean ok = true;
        // A change of alignment breaks the line in the old one (changeStyle); a break of the
        // element then takes that break's place, so it keeps its height and indent.
        if (!isEnd) {
            paragraph.changeStyle(parser.currentStyle());
            if (row != -1)
                ok = addBreak(TextTables.rowTables[row][TextTables.startBreak], attributes, position);
            TextStyle style = parser.currentStyle().style;
            // An element with a title is an info link: Fire shows the title.
            String title = attributes.textOf(ATTR_TITLE);
            if (title != null) {
                LinkInfo info = new LinkInfo(6);
                info.label = title;
                paragraph.addMark(info, position);
            }
            if (tag == TAG_A) {
                LinkInfo link = new LinkInfo(0);
                // A mark is added only for a link that parses. rebuildStyle then applies the link
                // colour and underline.
                if (link.parse(attributes)) {
                    paragraph.addMark(link, position);
                    parser.currentStyle().rebuildStyle();
                }
            } else if (tag == TAG_IMG && getSettings().showImages) {
                int record = attributes.valueOf(ATTR_RECINDEX);
                // A record of 0 or below shows no image.
                if (record > 0) {
                    Piece image = new Piece(images, style, reader, record, attributes.valueOf(ATTR_ALIGN), 0,
                            new Point(paragraph.measurer.remainingWidth(), height - 2 * getSettings().spacing), position);
                    if (image.isLoaded()) {
                        // An image shown reduced is a link to the whole picture.
                        if (image.isEmpty())
                            paragraph.addMark(new LinkInfo(5), position);
                        ok = paragraph.addItem(image) && ok;
                        // The mark is closed right after the image, so it covers only the image.
                        if (image.isEmpty())
                            paragraph.removeMark(5);
                    }
                }
            } else if (tag == TAG_HR)
                ok = paragraph.addItem(new ShapeIcon(ShapeIcon.DECORATOR_KIND, style, paragraph.measurer.remainingWidth(),
                        attributes.valueOf(ATTR_WIDTH), attributes.valueOf(ATTR_COLOR), position)) && ok;
            else if (tag == TAG_LI)
                ok = paragraph.addItem(new ShapeIcon(style.flags == 1 ? ShapeIcon.BULLET_KIND : ShapeIcon.SOLID_KIND,
                        style, paragraph.measurer.remainingWidth(), style.font.getSpaceWidth(), 0, position)) && ok;
        } else
            paragraph.changeStyle(parser.currentStyle());
        // An empty element gets both its start handling and its end handling.
        if (isEnd || isEmpty) {
            if (tag == TAG_A)
                paragraph.removeMark(0);
            // Every end closes an info link mark, whatever the tag.
            paragraph.removeMark(6);
            if (row != -1)
                ok = addBreak(TextTables.rowTables[row][TextTables.endBreak], attributes, position) && ok;
        }
        return ok;
    }

    private boolean addBreak(int value, StyleStack attributes, int position) {
        int kind = value < BREAKS.length ? BREAKS[value] : -1;
        if (kind < 0)
            return true;
        ScaleItem item = new ScaleItem(kind, parser.currentStyle().style, position);
        // Only kind 3 takes its height and indent from the attributes.
        if (kind == 3) {
            item.updateHeight(attributes.valueOf(ATTR_HEIGHT), height);
            item.updateIndent(attributes.valueOf(ATTR_WIDTH), width);
        }
        return paragraph.addItem(item);
    }

    public final void paint(Content content) {
        ReaderSettings s = getSettings();
        content.setColor(s.backColor);
        content.fillRect(0, 0, width, height);
        if (reader == null)
            return;
        page.paintRange(content, width, height, s.backColor);
        LinkInfo link = engine.links.getLink();
        if (link != null)
            page.paintSpan(content, link.offset, link.end, null, false);
    }

    /** The kept highlights of the page, then the one in progress. */
    final void refreshHighlights(Highlight current) {
        page.clearHighlights();
        Annotation[] items = engine.annotations.getCurrent();
        for (int i = 0; i < items.length; i++)
            if (items[i].type == 4)
                page.addHighlight(new Highlight(items[i].left, items[i].top, items[i].getBackgroundColor()));
        if (current != null)
            page.addHighlight(current);
    }

    public final void nextPage() {
        if (reader == null || atEnd)
            return;
        // Pushes the current start before the swap. The old page, whose source is where the next
        // page begins, becomes start, and the old start Composer is reused for the new page.
        pages.push(start.sourceListener, start.sourceOffset, parsedUpTo(start.sourceData), start.sourceData);
        Composer c = start;
        start = page;
        page = c;
        layoutPage();
    }

    public final void previousPage() {
        if (reader == null || getPosition() == 0)
            return;
        // After a jump no starts are kept, so the previous page comes from the reader's page
        // offsets and is resynchronised.
        if (pages.size > 0) {
            startAt(pages.top(), pages.topPosition(), pages.topParsed(), pages.topData());
            pages.pop();
        } else
            show(reader.offsetOf(getCurrentPage() - 1), true);
    }

    public final void goToStart() {
        jump(0, false);
    }

    public final void goToPage(int page) {
        jump(reader.offsetOf(page), false);
    }

    /** Shows the page at position; with pushHistory Back returns to the current page. */
    final void jump(int position, boolean pushHistory) {
        if (pushHistory)
            history.push(start.sourceListener, start.sourceOffset, parsedUpTo(start.sourceData), start.sourceData);
        // The kept starts no longer lead to this page.
        pages.clear();
        show(position, true);
    }

    public final boolean canGoBack() {
        return history.size > 0;
    }

    public final void goBack() {
        if (history.size == 0)
            return;
        pages.clear();
        startAt(history.top(), history.topPosition(), history.topParsed(), history.topData());
        history.pop();
    }

    /** Shows the page about from, with the hit [hitStart, hitEnd) highlighted; a negative hitStart found nothing. */
    public final void scrollTo(int from, int hitStart, int hitEnd, boolean highlight, boolean pushHistory) {
        if (hitStart < 0)
            return;
        // A negative from is clamped to 0.
        jump(from > 0 ? from : 0, pushHistory);
        if (highlight)
            refreshHighlights(new Highlight(hitStart, hitEnd - 1, getSettings().highlightColor));
    }

    /** The words of the items from..to of the page, a space for each glue, up to about max chars. */
    final String textOf(int from, int to, int max) {
        StringBuffer text = new StringBuffer();
        // max is checked before each item, so the text can run past it by one word.
        for (int i = from; i <= to && text.length() < max; i++) {
            Element item = (Element) page.runs.elementAt(i);
            if (item.isHyphen()) {
                TextBuffer word = ((TextRun) item).buffer;
                text.append(word.chars, word.start, word.length);
            } else if (item.isBreak() && text.length() > 0 && text.charAt(text.length() - 1) != ' ')
                text.append(' ');
        }
        return text.toString().trim();
    }

    private static int parsedUpTo(byte[] data) {
        return ByteReader.peekInt(data, 4, true);
    }

    /** Where the current page starts. */
    public final int getPosition() {
        return start.sourceOffset;
    }

    /** Where the current page ends (the next page starts). */
    final int getEnd() {
        return page.sourceOffset;
    }

    /** The parser state at the start of the current page. */
    final byte[] getStartData() {
        return start.sourceData;
    }

    public final int getPageCount() {
        // The page count is the page holding the end of the text.
        return reader.pageForOffset(reader.index.textLength);
    }

    public final int getCurrentPage() {
        return reader.pageForOffset(getPosition());
    }

    public final int getPercent() {
        // Computed in long because position * 100 overflows int past about 21 million.
        return (int) ((long) getPosition() * 100 / reader.index.textLength);
    }
}
