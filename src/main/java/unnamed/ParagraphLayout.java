/*
 * Breaks a list of Elements into lines: layoutParagraph resets state and feeds each source run to
 * addItem, which appends it to the output Composer's runs and, once flowPos passes lineWidth,
 * calls breakLine. breakLine picks the line end (pendingEnd), places the elements with positionRow
 * or positionRowJustified, grows usedLength by the line's height against the pageWidth limit, and
 * records the end in output.selections. LeafNode placeholders hold LinkInfo marks open across
 * lines, and flush moves the unfinished tail into new source runs. setStyle and measurer.setBounds
 * must run before layoutParagraph, since resetState reads both.
 */
package unnamed;

import java.util.Vector;

public final class ParagraphLayout {    
    private int lineHeight;
    /**
     * Horizontal cursor of the current line, including the widths of the boxes and glue already
     * placed.
     */
    private int flowPos = 0;
    public static int paragraphIndent = 15;
    /**
     * Aliases of the output Composer's runs and markers vectors, so every append lands directly in
     * the output.
     */
    public Vector items;
    public Vector marks;
    public Composer output;
    private CommandInterpreter style;
    public final MeasureBounds measurer;
    public final BreakState pager;
    /**
     * Vertical space used so far; it is compared with pageWidth to decide whether a line still
     * fits.
     */
    private int usedLength = 0;
    private int lineSize;
    /**
     * With lineSize, running maxima over the current line, set to Integer.MIN_VALUE (0x80000000)
     * when no item has been seen yet.
     */
    private int stretchA;
    private int stretchB;
    private int breakType;
    private boolean hasRule;
    /**
     * Set when item extents changed after the maxima were known; it makes breakLine call
     * adjustBoxes.
     */
    private boolean dirty = false;
    /**
     * Index in items of the first element of the current line.
     */
    private int mark = 0;
    private int glueCount = 0;
    /**
     * Exclusive end of the current line candidate, moved forward each time glue is seen.
     */
    private int pendingEnd = 0;
    private int indentLeft;
    private int lineIndent;
    private int lineWidth;
    private int pageWidth;
    private boolean overflowAllowed;
    private int spacing;
    /**
     * Becomes true once a non-break element is added; kinds 4 and 5 only break lines after that.
     */
    private boolean inside = false;

    public ParagraphLayout() {
        hasRule = false;
        measurer = new MeasureBounds();
        pager = new BreakState();
        overflowAllowed = false;
    }

    /**
     * addItems stops at the first item that cannot be placed, so a false result means the
     * paragraph did not fit in the remaining space.
     */
    public final boolean layoutParagraph(Composer in, Composer out) {
        Vector items = in.sourceRuns;
        output = out;
        output.reset();
        this.items = output.runs;
        marks = output.markers;
        resetState();
        return addItems(items);
    }

    /**
     * Must be called before layoutParagraph: resetState reads style.style.width, and breakLine
     * uses the cached line height for spacing.
     */
    public final void setStyle(CommandInterpreter style) {
        this.style = style;
        lineHeight = style.getContext().getHeight();
    }

    /**
     * flowPos and usedLength restart from the geometry set by MeasureBounds.setBounds.
     */
    private void resetState() {
        flowPos = indentLeft + style.style.width;
        usedLength = lineIndent;
        dirty = false;
        mark = 0;
        glueCount = 0;
        pendingEnd = 0;
        inside = false;
        overflowAllowed = false;
    }

    /**
     * A kind-0 break directly after another kind-0 break is dropped, and so is a kind-0 break when
     * nothing follows mark, or only one space element. Any other break is appended and then
     * dispatched by kind.
     */
    public final boolean addItem(Element element) {
        boolean ok = true;
        if (element.isBreak()) {
            if (((ScaleItem) element).kind != 0
                    || items.size() <= 0
                    || !((Element) items.elementAt(items.size() - 1))
                            .isBreak()
                    || ((ScaleItem) items.elementAt(items.size() - 1)).kind != 0)
                if (mark != items.size()
                        && (items.size() <= 0 || mark != items.size() - 1
                                || !((Element) items
                                        .elementAt(items.size() - 1))
                                        .isSpace())
                        || ((ScaleItem) element).kind != 0) {
                    items.addElement(element);
                    // If a LeafNode placeholder was last, the new break moves in front of it so
                    // marks stay after the break.
                    swapTrailingBox();
                    switch (((ScaleItem) element).kind) {
                    case 0:
                        ok = handleGlue(true);
                        break;

                    // Before any box (inside false) kinds 4 and 5 only move mark past themselves
                    // instead of breaking.
                    case 4:
                        if (inside)
                            ok = flushRemaining();
                        else
                            mark = items.size();
                        break;

                    case 5:
                        if (inside)
                            ok = breakAtEnd();
                        else
                            mark = items.size();
                        break;

                    case 1:
                    case 2:
                    case 3:
                        ok = handleBreak((ScaleItem) element);
                        break;

                    case 6:
                        mark = items.size();
                        break;
                    }
                }
        } else {
            inside = true;
            items.addElement(element);
            int itemWidth;
            // remainingWidth is the whole usable line width, so an element wider than that can
            // never fit on any line.
            if ((itemWidth = element.extent) > measurer.remainingWidth()) {
                if (element instanceof TextRun) {
                    // Each pass builds a new TextRun from tr and the remaining width and appends
                    // it; while tr is still too wide the line is broken first and its width is no
                    // longer added.
                    for (TextRun tr = (TextRun) element; tr.extent > measurer
                            .remainingWidth()
                            && tr.buffer.length > 1;) {
                        TextRun newTr = new TextRun(tr, measurer
                                .remainingWidth());
                        if (tr.extent > measurer.remainingWidth()) {
                            ok = breakLine(true);
                            itemWidth = 0;
                        }
                        items.addElement(newTr);
                        tr = newTr;
                    }

                } else {
                    // A box that cannot be split and is wider than a line is removed again and
                    // adds no width.
                    items.setSize(items.size() - 1);
                    itemWidth = 0;
                }
            }
            flowPos += itemWidth;
            //se excedeu a margem da direita quebra a linha
            if (flowPos > lineWidth) {
                // se breakLine não for bem sucedida (return false) sai do loop
                for (; flowPos > lineWidth && ok; ok = breakLine(false))
                    ;
            }
            // The element is taller than the vertical space left; at the very start (mark < 1, or
            // a ScaleItem just before mark 2) usedLength restarts from lineIndent, otherwise
            // layout fails.
            if(element.level > pageWidth - usedLength && !overflowAllowed) {
                if(mark < 1 || mark == 2 && (items.elementAt(mark-1) instanceof ScaleItem))
                    usedLength = lineIndent;
                else
                    ok = false;
            }
        }
        return ok;
    }

    /**
     * Used when a line is taller than the whole area: the maxima over the non-Piece boxes between
     * mark and pendingEnd are computed, and the room above and below is split in proportion to the
     * previous stretchA and stretchB. Example: excess 100, line maxima 10 and 5, previous
     * stretches 30 and 10 give extra 85, bA = 85*30/40 = 63, bD = 85*10/40 = 21.
     */
    private void distributeSpace() {
        int lineSpan = 0x80000000;
        int lineAsc = 0x80000000;
        int lineDesc = 0x80000000;
        for (int i = mark; i < pendingEnd; i++) {
            Element item;
            if (!(item = (Element) items.elementAt(i)).isBreak()
                    && !(item instanceof Piece)) {
                if (item.level > lineSpan)
                    lineSpan = item.level;
                if (item.column > lineAsc)
                    lineAsc = item.column;
                if (item.row > lineDesc)
                    lineDesc = item.row;
                if (lineSpan < lineAsc + lineDesc)
                    lineSpan = lineAsc + lineDesc;
            }
        }
        int bA = lineAsc;
        int bD = lineDesc;
        int excess = pageWidth - lineIndent;
        if (stretchA > lineAsc && stretchB > lineDesc) {
            int extra = excess - lineAsc - lineDesc;
            if (stretchA + stretchB == 0) {
                bA = bD = 0;
            } else {
                bA = (extra * stretchA) / (stretchA + stretchB);
                bD = (extra * stretchB) / (stretchA + stretchB);
            }
            // Each share is raised to its line minimum, and the difference is taken from the other
            // share.
            if (bA < lineAsc) {
                bD -= lineAsc - bA;
                bA = lineAsc;
            }
            if (bD < lineDesc) {
                bA -= lineDesc - bD;
                bD = lineDesc;
            }
        } else if (stretchA > lineAsc)
            bA = excess - lineDesc;
        else if (stretchB > lineDesc)
            bD = excess - lineAsc;
        lineSize = lineSpan;
        stretchA = lineAsc;
        stretchB = lineDesc;
        // Pieces are laid out with the chosen shares, and their new extents update the maxima.
        for (int i = mark; i < pendingEnd; i++) {
            Element item;
            if ((item = (Element) items.elementAt(i)) instanceof Piece) {
                ((Piece) item).layout(bA, bD, excess);
                updateExtents(item);
            }
        }

        dirty = true;
    }

    /**
     * Skips breaks and space elements. dirty is set when an item differs from the known maxima.
     * lineSize is kept at least stretchA + stretchB, and breakType records the getLength() of the
     * item that made lineSize exceed that sum.
     */
    private void updateExtents(Element item) {
        if (!item.isBreak() && !item.isSpace()) {
            int oldSpan = lineSize;
            if ((lineSize != item.level || stretchA != item.column || stretchB != item.row)
                    && stretchB != 0x80000000 && lineSize != 0x80000000
                    && stretchA != 0x80000000)
                dirty = true;
            if (item.level > lineSize)
                lineSize = item.level;
            if (item.column > stretchA)
                stretchA = item.column;
            if (item.row > stretchB)
                stretchB = item.row;
            if (lineSize < stretchA + stretchB)
                lineSize = stretchA + stretchB;
            if (lineSize > stretchA + stretchB && lineSize > oldSpan)
                breakType = item.getLength();
        }
    }

    /**
     * Lays the line out from left to right. Mode 2 shifts the whole row by lineWidth - flowPos and
     * mode 3 by half of it; with lineWidth 200 and flowPos 150 the shift is 50 or 25.
     */
    private void positionRow() {
        int rowOffset = 0;
        int posX = indentLeft;
        // The style width of the element before mark, and a kind-3 break's indent, either shrink
        // flowPos (modes other than 1 and 4) or push posX right.
        if (mark - 1 >= 0) {
            Element item = (Element) items.elementAt(mark - 1);
            if (style.mode != 1 && style.mode != 4)
                flowPos -= item.style.width;
            else
                posX += item.style.width;
            if (item.isBreak()) {
                ScaleItem si;
                if ((si = (ScaleItem) items.elementAt(mark - 1)).kind == 3)
                    if (style.mode != 1 && style.mode != 4)
                        flowPos -= si.indent;
                    else
                        posX += si.indent;
            }
        }
        if (style.mode == 2)
            rowOffset = lineWidth - flowPos;
        else if (style.mode == 3)
            rowOffset = (lineWidth - flowPos) / 2;
        lineSize = stretchA = stretchB = 0x80000000;
        for (int i = mark; i < pendingEnd; i++) {
            Element item;
            (item = (Element) items.elementAt(i)).startX = posX + rowOffset;
            item.accumulated = usedLength;
            posX += item.extent;
            updateExtents(item);
        }

        // If no box set the maxima, they are taken from the element at mark, or zero when the line
        // is empty.
        if (stretchA != 0x80000000 && stretchB != 0x80000000
                && lineSize != 0x80000000)
            return;
        if (mark < items.size()) {
            Element item;
            stretchA = (item = (Element) items.elementAt(mark)).column;
            stretchB = item.row;
            lineSize = item.level;
        } else
            stretchA = stretchB = lineSize = 0;
    }

    /**
     * Justifies the line: the slack is spread over glueCount - 1 gaps in 8.8 fixed point. Example:
     * slack 30 with glueCount 4 gives gapDelta 7680 / 3 = 2560, which is 10 pixels per gap, so the
     * item after the third break moves by 30.
     */
    private void positionRowJustified() {
        int end = lineWidth;
        int gapDelta;
        if (glueCount > 1)
            gapDelta = ((lineWidth - flowPos) << 8) / (glueCount - 1);
        else
            gapDelta = 0;
        boolean gapFound = false;
        lineSize = stretchA = stretchB = 0x80000000;
        int k = pendingEnd - 1;
        // A trailing break sits at the right edge, and the backward loop then right-aligns
        // everything up to and including the nearest break.
        if (k >= mark && ((Element) items.elementAt(k)).isBreak()) {
            Element item;
            (item = (Element) items.elementAt(k)).startX = end;
            item.accumulated = usedLength;
            k--;
        }
        int pos;
        for (pos = k; pos >= mark && !gapFound; pos--) {
            Element item;
            if ((item = (Element) items.elementAt(pos)).isBreak())
                gapFound = true;
            end -= item.extent;
            item.startX = end;
            item.accumulated = usedLength;
            updateExtents(item);
        }

        // If the backward scan reached mark, the row is laid out again from the left without
        // stretching, and pos = mark - 1 makes the stretched loop below empty.
        if (mark > pos) {
            int posX = indentLeft;
            if (mark <= k)
                posX += ((Element) items.elementAt(mark)).style.width;
            for (int i = mark; i <= k; i++) {
                Element item;
                (item = (Element) items.elementAt(i)).startX = posX;
                item.accumulated = usedLength;
                posX += item.extent;
            }

            pos = mark - 1;
        }
        int posX = indentLeft;
        if (mark <= k)
            posX += ((Element) items.elementAt(mark)).style.width;
        if (mark - 1 >= 0 && ((Element) items.elementAt(mark - 1)).isBreak())
            posX += ((ScaleItem) items.elementAt(mark - 1)).indent;
        int gapIndex = 0;
        for (int i = mark; i <= pos; i++) {
            Element item;
            if ((item = (Element) items.elementAt(i)).isBreak())
                gapIndex++;
            item.startX = posX + ((gapIndex * gapDelta) >> 8);
            item.accumulated = usedLength;
            posX += item.extent;
            updateExtents(item);
        }

        if (stretchA == 0x80000000)
            stretchA = 0;
        if (stretchB == 0x80000000)
            stretchB = 0;
        if (lineSize == 0x80000000)
            lineSize = 0;
    }

    /**
     * When lineSize exceeds stretchA + stretchB, breakType decides where the surplus goes:
     * breakType 28 to stretchA, 23 and 29 to stretchB, anything else half to each. With lineSize
     * 20 and 6 + 4 the default gives 10 and 10.
     */
    private void adjustBoxes() {
        if (lineSize > stretchA + stretchB)
            switch (breakType) {
            case 28:
                stretchA = lineSize - stretchB;
                break;

            case 23:
            case 29:
                stretchB = lineSize - stretchA;
                break;

            default:
                stretchA = lineSize / 2;
                stretchB = lineSize - stretchA;
                break;
            }
        for (int i = mark; i < pendingEnd; i++)
            ((Element) items.elementAt(i)).advance(stretchA, lineSize);

    }

    /**
     * Space elements are not re-added as items: their LeafNode mark is registered again through
     * addMark, which appends a fresh placeholder.
     */
    private boolean addItems(Vector aList) {
        boolean ok = true;
        if (aList != null) {
            for (int k = aList.size(), i = 0; i < k && ok; i++) {
                Element item;
                if ((item = (Element) aList.elementAt(i)).isSpace()) {
                    LeafNode leaf = (LeafNode) item;
                    addMark(leaf.node, leaf.index);
                } else
                    ok = addItem(item);
            }

            return ok;
        } else {
            return true;
        }
    }

    /**
     * Glue that would reach lineWidth breaks the line instead. Otherwise its width counts only if
     * the line already has content and it fits. Either way pendingEnd moves after it, so the next
     * break can happen here.
     */
    private boolean handleGlue(boolean realGlue) {
        boolean ok = true;
        int glueWidth = style.getContext().getSpaceWidth();
        if (realGlue && flowPos + glueWidth >= lineWidth) {
            ok = breakLine(false);
            pendingEnd = items.size();
        } else {
            if (pendingEnd > mark && flowPos + glueWidth < lineWidth)
                flowPos += glueWidth;
            if (realGlue)
                glueCount++;
            pendingEnd = items.size();
        }
        return ok;
    }

    /**
     * handleGlue(false) sets pendingEnd to the end without counting glue or breaking, so the whole
     * pending content goes on this line.
     */
    private boolean breakAtEnd() {
        handleGlue(false);
        return breakLine(true);
    }

    public final boolean breakLine(boolean forced) {
        int glueWidth = 0;
        // With no glue since mark, pendingEnd steps back one item at a time until the tail fits;
        // example: flowPos 230, lineWidth 200, trailing extents 20 and 15 stop at a tail of 35
        // (flowPos 195).
        if (!forced && pendingEnd <= mark) {
            // recua o fim da linha até o que sobra caber na largura
            for (pendingEnd = items.size(); flowPos - glueWidth > lineWidth;) {
                pendingEnd--;
                glueWidth = 0;
                for (int i = pendingEnd; i < items.size(); i++)
                    glueWidth += ((Element) items.elementAt(i)).extent;

            }

        } else {
            for (int i = pendingEnd; i < items.size(); i++)
                glueWidth += ((Element) items.elementAt(i)).extent;

        }
        // The tail after pendingEnd moves to the next line, so its width leaves this line.
        flowPos -= glueWidth;
        // Only soft breaks in mode 4 are justified; forced breaks keep the normal alignment.
        if (style.mode == 4 && !forced)
            positionRowJustified();
        else
            positionRow();
        // A line that is too tall while only breaks and spaces come before mark restarts from
        // lineIndent, and a line taller than the whole area has its space shared out by
        // distributeSpace.
        if (lineSize > pageWidth - usedLength && onlyBoxesBefore()) {
            usedLength = lineIndent;
            if (lineSize > pageWidth - lineIndent)
                distributeSpace();
        }
        if (dirty)
            adjustBoxes();
        output.selections.addElement(new Integer(pendingEnd));
        if (usedLength + lineSize <= pageWidth && lineSize <= pageWidth - lineIndent 
            || overflowAllowed) {
            // Spacing is in eighths of the line height: lineHeight 16 and spacing 4 add 8. Nothing
            // is added while there are two items or fewer.
            if (items.size() > 2)
                usedLength += lineSize + (lineHeight
                                 * spacing >> 3);
            dirty = false;
            // The carried tail width and the last item's style width start the next line.
            flowPos = indentLeft + glueWidth
                    + ((Element) items.elementAt(items.size() - 1)).style.width;
            mark = pendingEnd;
            if (forced)
                glueCount = 0;
            else
                glueCount = 1;
            if (forced) pendingEnd = items.size();
            return true;
        } else if (!items.isEmpty() && mark < 3) {
            mark = pendingEnd;
            return false;
        } else {
            return false;
        }
    }

    /**
     * True when every element before mark is a break or a space element.
     */
    private boolean onlyBoxesBefore() {
        boolean ok = true;
        for (int i = 0; i < mark; i++) {
            Element item;
            if (!(item = (Element) items.elementAt(i)).isBreak()
                    && !item.isSpace())
                ok = false;
        }

        return ok;
    }

    /**
     * The result of the forced break is ignored. With overflow allowed the whole remaining area
     * counts as used and layout goes on; otherwise it stops.
     */
    private boolean flushRemaining() {
        breakAtEnd();
        if (overflowAllowed) {
            usedLength += pageWidth - lineIndent;
            return true;
        } else {
            return false;
        }
    }

    /**
     * newItem is already last, or second to last before a space placeholder. Earlier consecutive
     * breaks are merged into it: glue widths are taken back, and a line break there means no new
     * line is needed. Example: [box, glue, newItem] becomes [box, newItem] with the glue's width
     * removed from flowPos.
     */
    private boolean handleBreak(ScaleItem newItem) {
        boolean ok = true;
        int size = items.size();
        boolean newLine = false;
        int saved = 2;
        if (((Element) items.elementAt(size - 1)).isSpace())
            saved++;
        while (size >= saved && ((Element) items.elementAt(size - saved)).isBreak()) {
            ScaleItem si = (ScaleItem) items.elementAt(size - saved);
            newItem.startX = si.startX;
            newItem.accumulated = si.accumulated;
            if (si.kind == 0)
                flowPos -= si.extent;
            else if (si.kind == 2 || si.kind == 3 || si.kind == 1) {
                newLine = true;
                if (si.kind == 3) {
                    usedLength -= si.level;
                    flowPos = indentLeft;
                }
            } else
                break;
            saved++;
        }
        if (saved > size + 1)
            saved = size + 1;
        LeafNode mark = null;
        if (size - 1 >= 0 && ((Element) items.elementAt(size - 1)).isSpace()) {
            mark = (LeafNode) items.elementAt(size - 1);
        }
        // Drops the merged breaks, newItem and the placeholder, then re-appends newItem; the
        // placeholder is re-added after the break with its new offset.
        items.setSize(size - saved + 1);
        items.addElement(newItem);
        if (newLine) {
            pendingEnd = items.size();
            this.mark = pendingEnd;
        } else {
            ok = breakAtEnd();
        }
        if (mark != null) {
            mark.node.offset 
            = items.size();
            items.addElement(mark);
        }
        usedLength += newItem.level;
        if (newItem.kind == 3)
            flowPos = indentLeft + newItem.indent +
                     newItem.style.width;
        else
            flowPos = indentLeft + newItem.style.width;
        return ok;
    }

    /**
     * A change of mode after a box has been placed inserts a kind-2 break, so the new alignment
     * starts on a new line.
     */
    public final void changeStyle(CommandInterpreter newStyle) {
        if(style.mode != newStyle.mode && inside) 
            addItem(new ScaleItem(2, 
                newStyle.style, lastLineNumber()));
        style = newStyle;
    }

    /**
     * Open marks (end == -1) get their offset directly. Each mark gets a LeafNode placeholder at
     * that offset, and type 6 sets hasRule so removeMark(6) is not skipped.
     */
    public final void addMark(LinkInfo tag, int index) {
        if (tag.end != -1)
            tag.setOffset(items.size());
        else
            tag.offset = items.size();
        marks.addElement(tag);
        if (tag.defaultType == 6)
            hasRule = true;
        items.addElement(new LeafNode(tag,
                style.style, index));
    }

    /**
     * Closes the newest open mark of this type at the last element. If nothing was added after its
     * placeholder, the empty mark and its placeholder are removed instead.
     */
    public final void removeMark(int type) {
        if (type == 6 && !hasRule)
            return;
        LinkInfo tag = null;
        if((marks.isEmpty()
            || (tag = (LinkInfo) marks.lastElement()).defaultType != type
            || tag.end != -1) && (tag = findOpenMark(type)) == null)
                return;
        else if(tag.offset < items.size() - 1) {
            tag.end = items.size() - 1;
        } else {
            items.removeElementAt(tag.offset);
            marks.removeElement(tag);
        }
    }

    /**
     * Checks from the second-to-last entry downward and returns the first open mark of the type;
     * entry 0 is never returned.
     */
    private LinkInfo findOpenMark(int type) {
        int index = marks.size() - 1;        
        for(boolean found=false; index > 0 && !found; 
            index--, found = ((LinkInfo) marks.elementAt(index)).end == -1
                 && ((LinkInfo) marks.elementAt(index)).defaultType == type);
        if(index <= 0) return null;
        else return ((LinkInfo) marks.elementAt(index));
    }

    /**
     * Keeps a LeafNode placeholder after the element just appended and updates its offset to the
     * new index.
     */
    private void swapTrailingBox() {
        int size;
        if ((size = items.size()) > 1 && ((Element) items.elementAt(size - 2)).isSpace()) {
            Element box = (Element) items.elementAt(size - 1);
            LeafNode mark = (LeafNode) items.elementAt(size - 2);
            items.setSize(size - 2);
            items.addElement(box);
            mark.node.offset 
                = items.size();
            items.addElement(mark);
        }
    }

    public final void flushOutput() {
        output.markDirty();
    }

    /**
     * Unfinished content after mark goes into rest, behind a kind-6 item, with marks opened
     * earlier copied to its front. The new source runs start at the last element's index, or at
     * lastLine when items is empty. Returns true when nothing but the kind-6 item is carried.
     */
    public final boolean flush(int lastLine, byte flags[], ParserState view) {
        int size = items.size();
        Vector rest;
        //coloca os objetos que sobraram da linha, com as âncoras abertas, em rest
        if (size > mark && mark > 0 && !overflowAllowed) {
            rest = 
                new Vector((size - mark + 1) + 1);
            int start;
            Element gl = (Element)items.elementAt(mark-1);
            if(!gl.isBreak() && !gl.isSpace()) 
                start = mark;
            else
                start = mark - 1;
            Element item = (Element) items.elementAt(start);
            rest.addElement(new ScaleItem(6, 
                style.style, item.index));
            for (int i = start; i < size; i++)
                rest.addElement(items.elementAt(i));

            boolean gotFirst = false;
            int m = marks.size();
            LinkInfo tag;
            // Marks are walked from the newest. The walk stops at the first closed mark that ends
            // before start. Marks whose placeholder moves into rest are dropped, and marks
            // spanning start are cloned at start - 1.
            for (; !gotFirst && m > 0; m--) {
                if ((tag = (LinkInfo) marks.elementAt(m - 1)).end < start && tag.end != -1) {
                    gotFirst = true;
                } else if (tag.offset >= start)
                    marks.setSize(marks.size() - 1);
                else {
                    tag = (LinkInfo) marks.elementAt(m - 1);
                    LeafNode box = (LeafNode) items.elementAt(tag.offset);
                        LinkInfo om = new LinkInfo(tag, 
                    start - 1);
                    rest.insertElementAt(new 
                        LeafNode(om, box.style, box.index), 
                        0);
                }
            }
            items.setSize(start);
        } else {
            rest = new Vector(1);
            if (size > 0)
                rest.addElement(new ScaleItem(6,
                    style.style, 
                    ((Element) 
                    items.elementAt(size - 1))
                    .index));
        }
        int idx = lastLineNumber();
        if (idx < 0)
            idx = lastLine;
        output.setSourceRuns(rest, idx, flags, view);
        if (rest.size() > 1)
            return false;
        else
            return true;
    }

    private int lastLineNumber() {
        if (items.size() > 0)
            return ((Element) items.elementAt(items.size() - 1)).index;
        else
            return -1;
    }

    /**
     * After this, setStyle and layoutParagraph must run again before the object is reused.
     */
    public final void release() {
        output = null;
        items = null;
        marks = null;
        style = null;
    }

    public final class MeasureBounds {
        public final ParagraphLayout owner = 
            ParagraphLayout.this;

        /**
         * Sets flowPos and usedLength too, but resetState recomputes both from these values when
         * layoutParagraph starts.
         */
        public final void setBounds(int leftMargin, int bodyWidth, int mW, int rMargin) {
            ParagraphLayout.setIndentLeft(
                owner, leftMargin);
            ParagraphLayout.setFlowPos(
                owner, leftMargin);
            ParagraphLayout.setLineIndent(
                owner, bodyWidth);
            ParagraphLayout.setUsedLength(
                owner, bodyWidth);
            ParagraphLayout.setLineWidth(
                owner, mW);
            ParagraphLayout.setPageWidth(
                owner, rMargin);
        }

        public final void setSpacing(int i) {
            ParagraphLayout.setSpacing(
                owner, i);
        }

        public final int availableWidth() {
            return ParagraphLayout.getPageWidth(owner) -
                   ParagraphLayout.getLineIndent(owner);
        }

        /**
         * Usable width of one line; addItem splits or drops any box wider than this.
         */
        public final int remainingWidth() {
            return ParagraphLayout.getLineWidth(owner) -
                   ParagraphLayout.getIndentLeft(owner) -
                   ParagraphLayout.getFormat(owner).style.width;
        }

    }

    public final class BreakState {
        public final ParagraphLayout owner = 
            ParagraphLayout.this;

        /**
         * Disables the vertical-space checks in addItem, breakLine and flush, so lines are
         * accepted past pageWidth.
         */
        public final void allowOverflow() {
            ParagraphLayout.setOverflowAllowed(
                owner, true);
        }

        /**
         * Skips trailing ScaleItems, where a kind-4 item restores usedLength from its accumulated
         * value. It then binary-searches for the last element whose accumulated value is at most
         * the overflow past the area. Example: values 10, 20, 30, 40 with overflow 25 return the
         * index of the second element.
         */
        public final int findBreakIndex() {
            boolean found = false;
            int items = owner.items.size();
            int start = items - 1;
            for (int i = start; !found && i >= 0; i--) {
                Element element;
                if (!((element = (Element) owner.items
                        .elementAt(i)) instanceof ScaleItem))
                    found = true;
                else if (element instanceof ScaleItem
                        && ((ScaleItem) element).kind == 4)
                    ParagraphLayout.setUsedLength(
                        owner, element.accumulated);
            }

            int totalW = ParagraphLayout.getUsedLength(owner)
                      - (ParagraphLayout.getPageWidth(owner) 
                            - ParagraphLayout.getLineIndent(owner));
            // busca binária pelo último elemento que ainda cabe na página
            int left = 0;
            int right = items - 1;
            while (left + 1 < right) {
                int mid = left + right >> 1;
                Element item = (Element) owner.items.elementAt(mid);
                int k = mid;
                // Elements with accumulated <= 0 defer to the next element; the last one is
                // assigned totalW so the probe ends.
                for (; item.accumulated <= 0; item = (Element) owner.items.elementAt(k)) {
                    if (k < items - 1)
                        k++;
                    else
                        item.accumulated = totalW;
                }
                if (item.accumulated > totalW) {
                    right = mid;
                } else {
                    left = mid;
                }
            }

            if (right <= 0) right = 1;

            return ((Element) owner.items
                    .elementAt(right - 1)).index;
        }
    }

     /**
      * Static accessors through which the inner MeasureBounds and BreakState read and write the
      * private fields.
      */
     public static void setIndentLeft(ParagraphLayout pl, int value) {
         pl.indentLeft = value;
     }
     public static void setFlowPos(ParagraphLayout pl, int value) {
         pl.flowPos = value;
     }
     public static void setLineIndent(ParagraphLayout pl, int value) {
         pl.lineIndent = value;
     }
     public static void setUsedLength(ParagraphLayout pl, int value) {
         pl.usedLength = value;
     }
     public static void setLineWidth(ParagraphLayout pl, int value) {
         pl.lineWidth = value;
     }
     public static void setPageWidth(ParagraphLayout pl, int value) {
         pl.pageWidth = value;
     }
     public static void setSpacing(ParagraphLayout pl, int value) {
         pl.spacing = value;
     }

     public static int getPageWidth(ParagraphLayout pl) {
         return pl.pageWidth;
     }

     public static int getLineIndent(ParagraphLayout pl) {
         return pl.lineIndent;
     }

     public static int getLineWidth(ParagraphLayout pl) {
         return pl.lineWidth;
     }

     public static int getIndentLeft(ParagraphLayout pl) {
         return pl.indentLeft;
     }

     public static CommandInterpreter getFormat(ParagraphLayout pl) {
         return pl.style;
     }

     public static void setOverflowAllowed(ParagraphLayout pl, boolean value) {
         pl.overflowAllowed = value;
     }

     public static int getUsedLength(ParagraphLayout pl) {
         return pl.usedLength;
     }
}
