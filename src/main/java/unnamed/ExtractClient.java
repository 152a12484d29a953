/*
 * Fetches text or bytes for a page through a fixed extraction service, passing the target URL in
 * the u parameter with "&" and "+" encoded. Once fetchText gets a null response, it returns null
 * for the rest of this client's life; fetchBytes does not check or set that flag.
 */
package unnamed;

public final class ExtractClient {
    private HttpResponseReader fetcher = null;
    /**
     * Set after the first null text response and never cleared.
     */
    private boolean failed = false;
    private String baseUrl = "http://www.extract.example/prototypes/extract.aspx?c=c&";

    public ExtractClient(HttpResponseReader fetcher) {
        this.fetcher = fetcher;
    }

    public final String fetchText(String url, ProgressCallback listener) {
        if (this.failed) {
            return null;
        }
        String info = this.fetcher.fetchString(new StringBuffer(String.valueOf(this.baseUrl)).append("o=o&u=").append(ExtractClient.encode(url)).toString(), listener);
        if (info == null) {
            this.failed = true;
        }
        return info;
    }

    /**
     * The URL with its "&" and "+" percent-encoded, so that its own query stays inside the u value.
     */
    private static String encode(String url) {
        // Example: "a?x=1&y=2+3" becomes "a?x=1%26y=2%2B3"; "%" itself and spaces pass through
        // unchanged.
        return StringUtil.replaceAll(StringUtil.replaceAll(url, "&", "%26"), "+", "%2B");
    }

    public final byte[] fetchBytes(String url, ProgressCallback listener) {
        String target = new StringBuffer(String.valueOf(this.baseUrl)).append("i=i&u=").append(ExtractClient.encode(url)).toString();
        RecordData result = this.fetcher.fetchBytes(target, listener);
        return result.data;
    }
}
