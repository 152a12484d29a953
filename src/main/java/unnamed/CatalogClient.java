/*
 * Client for a remote catalogue that answers with XML over HTTP. getGenres fetches the genre list
 * on its first call and caches it in results; search builds a query string from its arguments,
 * fetches the matches and turns each Item element into a SearchItem. Both parsers walk elements in
 * document order with XmlTokenizer and attach each child value to the entry opened by the last
 * Genre or Item tag, flushing an entry when the next one starts and once more after the loop.
 */
package unnamed;

import java.util.Vector;

public final class CatalogClient {
    private HttpResponseReader http = null;
    private String genresUrl = "http://www.catalog.example/webservices/enews/genres.asp";
    private String searchUrl = "http://www.catalog.example/webservices/enews/search.asp";
    /**
     * Null until the first getGenres call, then the cached list of Genre objects.
     */
    private Vector results = null;

    public CatalogClient(HttpRequest request) {
        this.http = new HttpResponseReader(request);
    }

    /**
     * Each Genre tag flushes the previous genre with the name and count collected since; name and
     * count are not reset, so a genre without its own Name or Count keeps the values of the one
     * before it.
     */
    private void loadGenres() {
        this.results = new Vector();
        String content = this.http.fetchString(this.genresUrl, null);
        XmlTokenizer xml = new XmlTokenizer(new StreamTextReader(content), true);
        String genreId = null;
        String count = null;
        String name = null;
        while (xml.next()) {
            if (xml.tagName.equals("Genre")) {
                // Nothing is flushed before the first Genre tag; e.g. attrs id="12" yields the id
                // 12.
                if (genreId != null) {
                    this.addGenre(genreId, name, count);
                }
                // id is the attribute value without its four-character prefix and closing quote
                genreId = xml.attrs.substring(4, xml.attrs.length() - 1);
            } else if (xml.tagName.equals("Name")) {
                // getText already unescapes; any "&amp;" still left after that becomes "&".
                name = StringUtil.replaceAll(xml.getText(), "&amp;", "&");
            } else if (xml.tagName.equals("Count")) {
                count = xml.getText();
            }
        }
        // The last genre has no following Genre tag, so it is flushed here; an empty response
        // leaves results empty rather than null.
        if (genreId != null) {
            this.addGenre(genreId, name, count);
        }
    }

    // Adds a genre entry to results vector.
    private void addGenre(String id, String name, String count) {
        Genre g = new Genre();
        g.id = id;
        g.name = name;
        g.count = count;
        this.results.addElement(g);
    }

    /**
     * Returns a new array each call, but its Genre objects are the cached ones, so changes to them
     * persist.
     */
    public final Genre[] getGenres() {
        int i = 0;
        if (this.results == null) {
            this.loadGenres();
        }
        new StringBuffer().append(this.results.size()).append(" items found").toString();
        Genre[] out = new Genre[this.results.size()];
        for (i = 0; i < this.results.size(); i++) {
            out[i] = (Genre)this.results.elementAt(i);
        }
        return out;
    }

    /**
     * Percent-encodes the UTF-8 bytes of text; letters, digits and "-._~" stay as they are.
     */
    private static String encode(String text) {
        StringBuffer sb = new StringBuffer();
        try {
            byte[] bytes = text.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xFF keeps each byte in 0 to 255, so c >> 4 and c & 15 both index
                // the hex digits; e.g. the bytes 0xC3 0xA9 of "é" become "%C3%A9".
                char c = (char)(bytes[i] & 0xFF);
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-._~".indexOf(c) >= 0) {
                    sb.append(c);
                } else {
                    sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
                }
            }
        } catch (java.io.UnsupportedEncodingException x) { /* not possible */ }
        return sb.toString();
    }

    /**
     * Builds the query from the non-empty arguments, joined by "&", and always ends with lang=en.
     * With all arguments empty the query is just "lang=en". Arguments must not be null. The keyword
     * is sent percent-encoded (its UTF-8 bytes), e.g. "C++" as "C%2B%2B".
     */
    public final SearchItem[] search(String action, String keyword, String genreId) {
        new StringBuffer("Searching (").append(keyword).append(") for (").append(genreId).append(")").toString();
        String params = "";
        // Example: action "Best", keyword "" and genre "7" give "Action=Best&GenreID=7&lang=en".
        if (action.length() > 0) {
            params = new StringBuffer("Action=").append(action).toString();
        }
        if (keyword.length() > 0) {
            if (params.length() > 0) params = new StringBuffer(String.valueOf(params)).append("&").toString();
            params = new StringBuffer(String.valueOf(params)).append("Search=").append(CatalogClient.encode(keyword)).toString();
        }
        if (genreId.length() > 0) {
            if (params.length() > 0) params = new StringBuffer(String.valueOf(params)).append("&").toString();
            params = new StringBuffer(String.valueOf(params)).append("GenreID=").append(genreId).toString();
        }
        // The separator is added only when something came before, so no query starts with "&".
        if (params.length() > 0) params = new StringBuffer(String.valueOf(params)).append("&").toString();
        params = new StringBuffer(String.valueOf(params)).append("lang=en").toString();
        String fullUrl = new StringBuffer(String.valueOf(this.searchUrl)).append("?").append(params).toString();
        String response = this.http.fetchString(fullUrl, null);
        XmlTokenizer xml = new XmlTokenizer(new StreamTextReader(response), true);
        Vector items = new Vector();
        // The first Item tag finds current still empty and keeps it; each later Item tag stores
        // current and starts a new one.
        boolean first = true;
        SearchItem current = new SearchItem();
        while (xml.next()) {
            if (xml.tagName.equals("Item")) {
                if (!first) {
                    items.addElement(current);
                    current = new SearchItem();
                } else {
                    first = false;
                }
            }
            // Only Name and Url are kept on the item; the other recognised tags are read and their
            // values dropped.
            if (xml.tagName.equals("Name")) current.name = xml.getText();
            if (xml.tagName.equals("Genre")) {
                xml.attrs.substring(4, xml.attrs.length() - 1);
                xml.getText();
            }
            if (xml.tagName.equals("Contributor")) {
                xml.getText();
            }
            if (xml.tagName.equals("NbDownload")) {
                Integer.parseInt(xml.getText());  // discarded
            }
            if (xml.tagName.equals("Language")) {
                xml.getText();
            }
            if (xml.tagName.equals("Url")) current.url = xml.getText();
        }
        // The last item is kept only if it has a name, so a trailing item with just a Url is lost,
        // while a Name with no Item tag at all still yields one item.
        if (current.name != null) {
            items.addElement(current);
            current = new SearchItem();
        }
        SearchItem[] out = new SearchItem[items.size()];
        for (int i = 0; i < items.size(); i++) {
            out[i] = (SearchItem)items.elementAt(i);
        }
        new StringBuffer().append(out.length).append(" matching items found").toString();
        return out;
    }

    /**
     * A genre as read from the XML, with every field kept as a string.
     */
    public static final class Genre {
        public String name;
        public String id;
        public String count;

        /**
         * Renders "name (count)", e.g. "Poetry (12)"; a null name or count prints as "null".
         */
        public final String toString() {
            return new StringBuffer(String.valueOf(name)).append(" (").append(count).append(")").toString();
        }
    }

    /**
     * One search hit; toString shows only the name, so a list can display it directly.
     */
    public static final class SearchItem {
        public String name;
        public String url;

        public final String toString() {
            return name;
        }
    }
}
