/*
 * Thin wrapper over one MIDP HttpConnection: open creates a GET connection, and the header, type,
 * length, stream and close calls all go to that connection. open must come first; only
 * getResponseCode checks for a missing connection, answering 0. Spaces in the URL are the only
 * characters it encodes.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpRequest {
    private HttpConnection connection = null;

    public final void open(String url) throws IOException {
        // Null or empty URLs are rejected before Connector is reached.
        if (url == null || url.length() <= 0) {
            throw new IOException("Empty URL");
        }
        // spaces in the URL are replaced with %20
        this.connection = (HttpConnection)Connector.open(HttpRequest.encodeUrl(url));
        this.connection.setRequestMethod("GET");
    }

    /**
     * 0 means open was never called or has not yet succeeded.
     */
    public final int getResponseCode() throws IOException {
        if (this.connection == null) {
            return 0;
        }
        return this.connection.getResponseCode();
    }

    public final String getHeader(String name) throws IOException {
        return this.connection.getHeaderField(name);
    }

    public final String getContentType() {
        return this.connection.getType();
    }

    public final long getContentLength() {
        // MIDP reports -1 when the length is not known.
        return this.connection.getLength();
    }

    public final InputStream openInputStream() throws IOException {
        return this.connection.openInputStream();
    }

    public final void close() throws IOException {
        this.connection.close();
    }

    private static String encodeUrl(String url) {
        return replaceAll(url, " ", "%20");
    }

    /**
     * Copies the text between matches and puts to in place of each one, scanning left to right,
     * e.g. "a b c" with " " to "%20" gives "a%20b%20c". from must be non-empty, since an empty
     * match never moves start forward.
     */
    private static String replaceAll(String text, String from, String to) {
        StringBuffer sb = new StringBuffer();
        int start = 0;
        for (int i = 0; (i = text.indexOf(from, start)) >= 0; start = i + from.length()) {
            if (i > start) {
                sb.append(text.substring(start, i));
            }
            sb.append(to);
        }
        sb.append(text.substring(start));
        return sb.toString();
    }
}
