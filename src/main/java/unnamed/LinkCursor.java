package unnamed;

/**
 * The link chosen on the current page, one of the page's marks (LinkInfo), and what following it
 * gives.
 */
public final class LinkCursor {
    private final ReadingEngine engine;
    /** Index of the chosen link in the page's marks, -1 for none. */
    int selected = -1;

    public LinkCursor(ReadingEngine engine) {
        this.engine = engine;
    }

    final LinkInfo getLink() {
        if (selected < 0)
            return null;
        return (LinkInfo) engine.layout.page.markers.elementAt(selected);
    }

    /** -1 when no link is chosen, else LinkInfo.getType(). */
    public final int getType() {
        LinkInfo link = getLink();
        return link == null ? -1 : link.getType();
    }

    public final boolean selectNext() {
        // From -1 the first call selects index 0.
        if (selected + 1 >= engine.layout.page.markers.size())
            return false;
        selected++;
        return true;
    }

    public final boolean selectPrevious() {
        // Never goes back to -1: the first link stays chosen.
        if (selected <= 0)
            return false;
        selected--;
        return true;
    }

    /** Goes to the target of an internal link; Back returns. */
    public final void follow() {
        // Needs a chosen link, since getLink returns null when selected is -1.
        engine.layout.jump(getLink().getTargetPos(), true);
    }

    public final String getUrl() {
        return getLink().url;
    }

    public final String getInfo() {
        return getLink().label;
    }

    public final String getPhoneNumber() {
        return getLink().dialArgument;
    }

    /** The picture of an image link: record n of a "$n" link, or the image the link holds. */
    public final byte[] getTarget() {
        LinkInfo link = getLink();
        // Type 3 reads the record numbered by the link's numeric value.
        if (link.getType() == 3)
            return engine.pageReader.readBlock(link.getNumericValue());
        // Scans the runs the link covers, including end. The first Piece wins, and null comes back
        // when there is none.
        for (int i = link.offset; i <= link.end; i++) {
            Element item = (Element) engine.layout.page.runs.elementAt(i);
            if (item instanceof Piece)
                return engine.pageReader.readBlock(((Piece) item).index2);
        }
        return null;
    }
}
