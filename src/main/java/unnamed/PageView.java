package unnamed;

import java.util.Vector;

/**
 * The page view that a search scrolls: start runs TextSearcher over the open book through
 * SearchController, and on a hit SearchController shows the page of content at the hit.
 */
public final class PageView {
    /**
     * Kept for the text length, the open annotations and the page reader that each search works
     * on.
     */
    private final ReadingEngine reader;
    /**
     * The layout of the open book; SearchController shows a hit's page through it.
     */
    public final PageLayout content;

    public PageView(ReadingEngine reader) {
        this.reader = reader;
        this.content = reader.layout;
    }

    /**
     * The low three bits of flags are the mode: 0 from the start, 1 forward and 2 backward from
     * here, 3 from the end; 8 is match case and 16 whole words. Here is the page start, or the
     * hit of the last search while its page is shown, so that Find next and Find previous move on.
     */
    public final void start(SearchProgressForm form, String query, int flags) {
        int length = reader.pageReader.index.textLength;
        int from = content.getPosition();
        // The hit is the highlight added after the page's own highlight annotations.
        Vector marks = content.page.highlights;
        Annotation[] kept = reader.annotations.getCurrent();
        // Counts the type 4 annotations at this position, so only a highlight beyond them counts
        // as the last hit.
        int n = 0;
        for (int i = 0; i < kept.length; i++) {
            if (kept[i].type == 4) {
                n++;
            }
        }
        int mode = flags & 7;
        // With no extra highlight the search starts at the page start. Forward mode starts one
        // past the hit so the same hit is not found again, while backward mode starts at the hit
        // itself.
        if (marks.size() > n) {
            from = ((Highlight) marks.lastElement()).first + (mode == 1 ? 1 : 0);
        }
        // A new controller serves each search, and view is set so that a hit can show its page
        // here.
        SearchController search = new SearchController(reader.pageReader);
        search.view = this;
        // Progress counts up from the start forward, and down from the end backward.
        form.initGauge(mode == 0 ? 0 : (mode == 1 ? from : (mode == 2 ? length - from : 0)), length);
        // For example, with length 1000 and from 300 the gauge starts at 300 forward, at 700
        // backward, and at 0 in modes 0 and 3.
        search.start(form, query, flags, false, 0, from, length);
    }
}
