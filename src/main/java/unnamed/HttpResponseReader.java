/*
 * fetchString calls fetchBytes, which opens the URL, follows 3xx responses by their Location
 * header, reads only a 200 body through read(), and closes the request on every path. fetchBytes
 * also stores the response charset in an instance field, and fetchString decodes with it right
 * away. The field therefore belongs to the latest fetch made on this reader. read() reports to the
 * callback and can be cancelled by it. Every failure yields empty data rather than an exception.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Fetches a URL through an HttpRequest as text or bytes. Redirects are followed here, because
 * the connection does not follow them. Progress goes to the callback when one is given.
 */
public final class HttpResponseReader {
    private HttpRequest request = null;
    /**
     * The loop opens at most maxRedirects + 1 times.
     */
    private int maxRedirects = 5;
    /**
     * Set only after a 200 body has been read, and read by fetchString straight after fetchBytes.
     */
    private String charset = null;

    public HttpResponseReader(HttpRequest request) {
        this.request = request;
    }

    /**
     * The body decoded with the charset the server names, else as UTF-8; null on any failure.
     */
    public final String fetchString(String url, ProgressCallback callback) {
        RecordData result = this.fetchBytes(url, callback);
        // fetchBytes never returns null, so only its data needs checking.
        if (result.data == null) {
            return null;
        }
        try {
            // An unsupported charset name throws here, and that also gives null.
            return new String(result.data, 0, result.length, this.charset);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Never null: data is null on failure.
     */
    public final RecordData fetchBytes(String url, ProgressCallback callback) {
        RecordData result = new RecordData(null, 0);
        try {
            int code = 0;
            for (int i = 0; i <= this.maxRedirects; i++) {
                this.request.open(url);
                code = this.request.getResponseCode();
                // Any code outside 300–399 ends the loop. If the last allowed open still
                // redirects, code stays 3xx and the 200 check below returns the empty result.
                if (code < 300 || code >= 400) {
                    break;
                }
                String location = this.request.getHeader("Location");
                this.request.close();
                if (location == null) {
                    return result;
                }
                if (location.startsWith("/")) {
                    int hostEnd = url.indexOf('/', url.indexOf("//") + 2);
                    location = (hostEnd == -1 ? url : url.substring(0, hostEnd)) + location;
                }
                url = location;
            }
            // Only a 200 response has its body read. Any other final code leaves data null.
            if (code != 200) {
                this.request.close();
                return result;
            }
            byte[] data = this.read(callback);
            // The content type is read before the request is closed.
            this.charset = HttpResponseReader.charsetOf(this.request.getContentType());
            this.request.close();
            if (data != null) {
                result.data = data;
                result.length = data.length;
            }
        } catch (Exception e) {
            // After any exception the request is closed, and a failure while closing is ignored.
            // The result still carries null data.
            try {
                this.request.close();
            } catch (Exception e2) {
            }
        }
        return result;
    }

    private byte[] read(ProgressCallback callback) throws java.io.IOException {
        // When the length is unknown (0 or less), the meter total becomes 1 and the buffer starts
        // at 1024 bytes.
        int length = (int)this.request.getContentLength();
        if (callback != null) {
            callback.setTotal(length > 0 ? length : 1);
        }
        try {
            InputStream in = this.request.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 ? length : 1024);
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                // Without a length the meter stays at 0 until the end.
                if (callback != null && !callback.progress(length > 0 ? Math.min(out.size(), length) : 0)) {
                    // When the callback returns false, the read is cancelled and read() returns
                    // null, so fetchBytes leaves data null.
                    in.close();
                    return null;
                }
            }
            in.close();
            // With no known length, progress jumps from 0 to the total of 1 only once the body has
            // been read.
            if (callback != null && length <= 0) {
                callback.progress(1);
            }
            return out.toByteArray();
        } finally {
            // stop() runs after success, after a cancel, and after an IOException.
            if (callback != null) {
                callback.stop();
            }
        }
    }

    /**
     * "text/xml; charset=ISO-8859-1" gives ISO-8859-1; no charset gives UTF-8.
     */
    private static String charsetOf(String type) {
        int i;
        // Lowercasing is only for the search, so the returned charset keeps the server's case. The
        // offset i + 8 skips "charset=".
        if (type == null || (i = type.toLowerCase().indexOf("charset=")) == -1) {
            return "UTF-8";
        }
        String charset = type.substring(i + 8).trim();
        // Drops any parameters that follow the charset after a semicolon.
        if (charset.indexOf(';') != -1) {
            charset = charset.substring(0, charset.indexOf(';')).trim();
        }
        return charset;
    }
}
