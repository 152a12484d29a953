/*
 * Stand-in for the web that the feed code talks to (not part of the program): a small HTTP server
 * used as the HTTP proxy of a run or test, so the code's own addresses stay and no real host is
 * reached (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>). It serves, by path:
 * - /webservices/enews/genres.asp and /webservices/enews/search.asp: the eNews feed catalogue
 *   (www.catalog.example) from <folder>/catalog.txt; search takes Action=Best (most downloaded),
 *   Action=New (latest added), Search=<keyword> (in the name) and GenreID=<id>.
 * - /prototypes/extract.aspx?c=c&o=o&u=<url> and ...&i=i&u=<url>: the extraction service
 *   (www.extract.example), run on the page at <url> (a file of <folder>): its paragraphs as text,
 *   or the bytes of its largest picture. A page without paragraphs is refused (HTTP 500).
 * - anything else: the file at that path under <folder> (feeds, pages, pictures), whatever the
 *   host; a folder is redirected to its address with a trailing slash, which serves index.html
 *   or index.xml.
 * Start: java -cp <classes> webstub.WebStub <port> <folder>   (port 0 picks a free one)
 */
package webstub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WebStub {
    private static final int RESULTS = 5;
    private final File folder;

    private WebStub(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("WebStub on port " + server.getAddress().getPort() + ", folder " + args[1]);
    }

    /** Starts the server on 127.0.0.1; stop it with stop(0). */
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final WebStub stub = new WebStub(folder);
        server.createContext("/", exchange -> {
            try {
                stub.handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String path = uri.getRawPath();
        String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
        if (path.equals("/webservices/enews/genres.asp")) {
            send(ex, 200, "text/xml; charset=utf-8", genres().getBytes("UTF-8"));
        } else if (path.equals("/webservices/enews/search.asp")) {
            send(ex, 200, "text/xml; charset=utf-8", search(param(query, "Action"), param(query, "Search"),
                    param(query, "GenreID")).getBytes("UTF-8"));
        } else if (path.equals("/prototypes/extract.aspx")) {
            extract(ex, query);
        } else {
            serveFile(ex, URLDecoder.decode(path, "UTF-8"));
        }
    }

    // ---- catalogue ----

    /** Lines of catalog.txt split at tabs; # starts a comment. */
    private List<String[]> catalog(String kind) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : new String(readFile(new File(folder, "catalog.txt")), "UTF-8").split("\n")) {
            String[] f = line.trim().split("\t");
            if (f[0].equals(kind)) {
                rows.add(f);
            }
        }
        return rows;
    }

    private String genres() throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Genres>");
        for (String[] g : catalog("genre")) {
            int count = 0;
            for (String[] f : catalog("feed")) {
                if (f[1].equals(g[1])) {
                    count++;
                }
            }
            sb.append("<Genre id=\"").append(g[1]).append("\"><Name>").append(xml(g[2]))
                    .append("</Name><Count>").append(count).append("</Count></Genre>\n");
        }
        return sb.append("</Genres>").toString();
    }

    /** feed lines: feed, genre id, name, contributor, downloads, added (yyyy-mm-dd), language, url */
    private String search(String action, String keyword, String genreId) throws IOException {
        List<String[]> hits = new ArrayList<String[]>();
        for (String[] f : catalog("feed")) {
            if ((keyword.length() == 0 || f[2].toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT)))
                    && (genreId.length() == 0 || f[1].equals(genreId))) {
                hits.add(f);
            }
        }
        Comparator<String[]> order = null;
        if (action.equals("Best")) {
            order = (a, b) -> Integer.parseInt(b[4]) - Integer.parseInt(a[4]);
        } else if (action.equals("New")) {
            order = (a, b) -> b[5].compareTo(a[5]);
        }
        if (order != null) {
            Collections.sort(hits, order);
            hits = hits.subList(0, Math.min(RESULTS, hits.size()));
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Items>");
        for (String[] f : hits) {
            String genre = "";
            for (String[] g : catalog("genre")) {
                if (g[1].equals(f[1])) {
                    genre = g[2];
                }
            }
            sb.append("<Item><Name>").append(xml(f[2])).append("</Name><Genre id=\"").append(f[1]).append("\">")
                    .append(xml(genre)).append("</Genre><Contributor>").append(xml(f[3]))
                    .append("</Contributor><NbDownload>").append(f[4]).append("</NbDownload><Language>")
                    .append(f[6]).append("</Language><Url>").append(xml(f[7])).append("</Url></Item>\n");
        }
        return sb.append("</Items>").toString();
    }

    // ---- extraction service ----

    private static final Pattern PARAGRAPH = Pattern.compile("<p(\\s[^>]*)?>(.*?)</p>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern IMG = Pattern.compile("<img\\s[^>]*>", Pattern.CASE_INSENSITIVE);

    private void extract(HttpExchange ex, String query) throws IOException {
        // The page address is everything after u=, unescaped, as the client sends it.
        int u = query.indexOf("u=");
        File page = u == -1 ? null : fileFor(query.substring(u + 2));
        if (page == null || !page.isFile()) {
            send(ex, 502, "text/plain", "page not found".getBytes("UTF-8"));
            return;
        }
        String pageUrl = query.substring(u + 2);
        String html = new String(readFile(page), "UTF-8");
        StringBuilder text = new StringBuilder();
        Matcher m = PARAGRAPH.matcher(html);
        while (m.find()) {
            String p = m.group(2).replaceAll("<[^>]*>", "").replaceAll("\\s+", " ").trim();
            if (p.length() > 0) {
                text.append("<p>").append(p).append("</p>");
            }
        }
        if (text.length() == 0) {
            send(ex, 500, "text/plain", "no text found".getBytes("UTF-8"));
        } else if (!("&" + query).contains("&i=i&")) {
            send(ex, 200, "text/html; charset=utf-8", text.toString().getBytes("UTF-8"));
        } else {
            // The main picture is the largest by its width and height; without sizes, the first.
            String best = null;
            long bestArea = -1;
            Matcher im = IMG.matcher(html);
            while (im.find()) {
                String src = attr(im.group(), "src");
                long area = Long.parseLong("0" + attr(im.group(), "width").replaceAll("\\D", ""))
                        * Long.parseLong("0" + attr(im.group(), "height").replaceAll("\\D", ""));
                if (src.length() > 0 && area > bestArea) {
                    best = src;
                    bestArea = area;
                }
            }
            File picture = best == null ? null : fileFor(URI.create(pageUrl).resolve(best).toString());
            send(ex, 200, contentType(best == null ? "" : best),
                    picture != null && picture.isFile() ? readFile(picture) : new byte[0]);
        }
    }

    private static String attr(String tag, String name) {
        Matcher m = Pattern.compile("\\s" + name + "\\s*=\\s*[\"']?([^\"'\\s>]*)", Pattern.CASE_INSENSITIVE).matcher(tag);
        return m.find() ? m.group(1) : "";
    }

    // ---- files ----

    private void serveFile(HttpExchange ex, String path) throws IOException {
        File file = new File(folder, path);
        if (file.isDirectory() && !path.endsWith("/")) {
            String host = ex.getRequestHeaders().getFirst("Host");
            ex.getResponseHeaders().set("Location", "http://" + host + path + "/");
            send(ex, 301, "text/plain", new byte[0]);
            return;
        }
        if (file.isDirectory()) {
            file = new File(file, "index.html").isFile() ? new File(file, "index.html") : new File(file, "index.xml");
        }
        if (!file.isFile() || path.contains("..")) {
            send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
            return;
        }
        send(ex, 200, contentType(file.getName()), readFile(file));
    }

    /** The file for an address of any host, by its path. */
    private File fileFor(String url) {
        try {
            String path = URI.create(url.replace(" ", "%20")).getPath();
            return path == null || path.contains("..") ? null : new File(folder, path);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=utf-8";
        if (n.endsWith(".rss") || n.endsWith(".xml") || n.endsWith(".rdf") || n.endsWith(".atom")) return "text/xml; charset=utf-8";
        return "application/octet-stream";
    }

    // ---- helpers ----

    private static String param(String query, String name) throws IOException {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return "";
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] readFile(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) != -1; ) {
                out.write(b, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
