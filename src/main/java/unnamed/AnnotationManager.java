package unnamed;

/**
 * The bookmarks, notes and highlights of the open book, kept in its .mbp (AnnotationStore): those
 * at the current page, adding and removing them, and going to one.
 */
public final class AnnotationManager extends AnnotationList {
    private final ReadingEngine engine;
    AnnotationStore database;

    public AnnotationManager(ReadingEngine engine) {
        this.engine = engine;
    }

    /** The annotations on the current page; empty, never null. */
    public final Annotation[] getCurrent() {
        // Only this method allows database to be null; the others need the store set first.
        Annotation[] items = null;
        if (database != null)
            items = database.findRecords(engine.layout.getPosition(), engine.layout.getEnd());
        return items != null ? items : new Annotation[0];
    }

    public final boolean addBookmark() {
        return database.addRecord(engine.layout.getPosition(), engine.layout.getEnd(), excerpt(), engine.layout.getStartData());
    }

    public final boolean addNote(String text) {
        int position = engine.layout.getPosition();
        // A note starts and ends at the current position. The page end is the offset, the excerpt
        // the first text and the note text the second.
        return database.addRecordPair(position, position, engine.layout.getEnd(), excerpt(), text, engine.layout.getStartData());
    }

    public final boolean remove(Annotation item) {
        boolean removed = database.delete(item);
        // Highlights are redrawn even when the delete failed.
        engine.layout.refreshHighlights(null);
        return removed;
    }

    /** Shows the page of the annotation; Back returns. */
    public final void goTo(Annotation item) {
        // left is the annotation's start position.
        engine.layout.jump(item.left, true);
    }

    public final Annotation[] getItems() {
        return database.getItems();
    }

    public final boolean setText(Annotation item, String text) {
        return database.setText(item, text);
    }

    public final boolean delete(Annotation item) {
        return remove(item);
    }

    /** The first words of the page, as the label of a bookmark or note. */
    private String excerpt() {
        return engine.layout.textOf(0, engine.layout.page.runs.size() - 1, 40);
    }
}
