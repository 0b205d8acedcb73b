package stubs;

import app.request.SearchDigest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the search service that the app names as https://www.search-service.example/,
 * which can't be had here. It listens with HTTPS on port 443 of the loopback address (the name
 * reaches it through stubs/hosts) and presents the chain that stubs/make-certs.sh makes.
 * <ul>
 * <li>partnerSearch.do searches the made-up corpus in stubs/data/corpus.tsv and answers the XML that
 * ResultParser reads;</li>
 * <li>resourceStatus.do fetches a URL with a HEAD request and answers the XML that StatusParser
 * reads;</li>
 * <li>pages/ and moved/ serve the corpus documents of this host and their redirects.</li>
 * </ul>
 * Both services answer 403 when the digest is not SearchDigest.computeDigest of the query or URL.
 */
public final class SearchService {
    public static final String BASE = "https://www.search-service.example";

    private static final String PASSWORD = "stand-in";
    private static final String LAST_MODIFIED = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
    private static final AtomicInteger visits = new AtomicInteger();

    /** label, URL */
    private static final List<String[]> sources = new ArrayList<>();
    /** language, sources, title, URL, snippet */
    private static final List<String[]> docs = new ArrayList<>();
    private static final Map<String, String> moved = new HashMap<>();
    private static final TreeSet<String> vocabulary = new TreeSet<>();
    private static HttpsServer server;

    /** Starts the service once; later calls find it running. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        for (final String line : Files.readAllLines(Paths.get("stubs/data/corpus.tsv"), StandardCharsets.UTF_8)) {
            final String[] f = line.split("\t");
            if (f[0].equals("source")) {
                sources.add(new String[] { f[1], f[2] });
            } else if (f[0].equals("moved")) {
                moved.put(f[1], f[2]);
            } else if (f[0].equals("doc")) {
                docs.add(Arrays.copyOfRange(f, 1, 6));
                vocabulary.addAll(words(f[3] + " " + f[5]));
            }
        }
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.dir") + "/server.p12")) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create();
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/partnerSearch.do", SearchService::search);
        server.createContext("/resourceStatus.do", SearchService::status);
        server.createContext("/pages/", SearchService::page);
        server.createContext("/moved/", SearchService::redirect);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            final Thread thread = new Thread(r, "search-service");
            thread.setDaemon(true);
            return thread;
        }));
        try {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        } catch (final BindException e) {
            // already served by this JVM's copy of the class in another test sandbox
            return;
        }
        server.start();
    }

    private static void search(final HttpExchange exchange) throws IOException {
        final long start = System.currentTimeMillis();
        final Map<String, String> params = params(exchange);
        final String query = params.getOrDefault("query", "");
        if (!SearchDigest.computeDigest(query).equals(params.get("digest"))) {
            send(exchange, 403, "text/plain", "digest does not match the query");
            return;
        }
        final int perSource = Integer.parseInt(params.getOrDefault("dataSourceResults", "10"));
        final String language = params.getOrDefault("language", "all");
        final List<String> words = words(query);

        // a query word that no document holds gets the nearest word of the corpus as suggestion
        final List<String> suggested = new ArrayList<>();
        boolean corrected = false;
        for (final String word : words) {
            final String nearest = vocabulary.contains(word) ? word : nearest(word);
            corrected |= !word.equals(nearest);
            suggested.add(nearest);
        }

        // documents holding every query word, best first; each source gives at most perSource rows
        final List<String[]> hits = new ArrayList<>();
        final Map<String[], Integer> scores = new HashMap<>();
        for (final String[] doc : docs) {
            final List<String> title = words(doc[2]);
            final List<String> text = words(doc[4]);
            int score = 0;
            for (final String word : words) {
                final int found = 2 * count(title, word) + count(text, word);
                score = found == 0 || score < 0 ? -1 : score + found;
            }
            if (!words.isEmpty() && score > 0 && (language.equals("all") || language.equals(doc[0]))) {
                hits.add(doc);
                scores.put(doc, score);
            }
        }
        hits.sort((a, b) -> scores.get(b) - scores.get(a));
        final Map<String, Integer> perSourceCount = new HashMap<>();
        final Map<String, Integer> sourceIndex = new LinkedHashMap<>();
        final List<String[]> rows = new ArrayList<>();
        for (final String[] doc : hits) {
            boolean room = false;
            for (final String source : doc[1].split(",")) {
                room |= perSourceCount.merge(source, 1, Integer::sum) <= perSource;
            }
            if (room) {
                rows.add(doc);
            }
        }
        final StringBuilder ds = new StringBuilder();
        for (final String[] source : sources) {
            for (final String[] doc : rows) {
                if (Arrays.asList(doc[1].split(",")).contains(source[0]) && !sourceIndex.containsKey(source[0])) {
                    sourceIndex.put(source[0], sourceIndex.size());
                    ds.append(element("ds", source[0], source[1]));
                }
            }
        }
        final int best = rows.isEmpty() ? 1 : scores.get(rows.get(0));
        final StringBuilder rowElements = new StringBuilder();
        for (final String[] doc : rows) {
            final StringBuilder ids = new StringBuilder();
            for (final String source : doc[1].split(",")) {
                ids.append(ids.length() == 0 ? "" : ",").append(sourceIndex.get(source));
            }
            final int rank = Math.max(1, Math.round(10f * scores.get(doc) / best));
            rowElements.append(element("row", doc[2], doc[4], doc[3], String.valueOf(rank), ids.toString()));
        }
        final long serverMs = System.currentTimeMillis() - start;
        final String head = element("rows", String.valueOf(rows.size()), String.valueOf(sourceIndex.size()),
                String.valueOf(System.currentTimeMillis() - start), String.valueOf(serverMs), corrected ? String.join(" ", suggested) : "");
        send(exchange, 200, "text/xml; charset=UTF-8",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + head.replace("/>", ">") + "\n" + ds + rowElements + "</rows>\n");
    }

    private static void status(final HttpExchange exchange) throws IOException {
        final Map<String, String> params = params(exchange);
        final String url = params.getOrDefault("url", "");
        if (!SearchDigest.computeDigest(url).equals(params.get("digest"))) {
            send(exchange, 403, "text/plain", "digest does not match the URL");
            return;
        }
        final long start = System.currentTimeMillis();
        String answer;
        try {
            final URL address = new URL(url);
            final HttpURLConnection connection = (HttpURLConnection) address.openConnection();
            connection.setRequestMethod("HEAD");
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            final int code = connection.getResponseCode();
            answer = element("status", url, String.valueOf(code), connection.getResponseMessage(), String.valueOf(code / 100),
                    connection.getHeaderField("Location"), InetAddress.getByName(address.getHost()).getHostAddress(), "",
                    connection.getHeaderField("Set-Cookie"), connection.getContentType(), connection.getHeaderField("Content-Length"),
                    connection.getHeaderField("Last-Modified"), (System.currentTimeMillis() - start) + " ms",
                    connection.getHeaderField("Server"), "", "");
            connection.disconnect();
        } catch (final IOException e) {
            answer = element("error", url, String.valueOf(e instanceof SocketTimeoutException), e.toString(),
                    (System.currentTimeMillis() - start) + " ms");
        }
        send(exchange, 200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + answer + "\n");
    }

    private static void page(final HttpExchange exchange) throws IOException {
        final String url = BASE + exchange.getRequestURI().getPath();
        for (final String[] doc : docs) {
            if (doc[3].equals(url)) {
                exchange.getResponseHeaders().set("Last-Modified", LAST_MODIFIED);
                exchange.getResponseHeaders().set("Set-Cookie", "visit=" + visits.incrementAndGet() + "; Path=/");
                send(exchange, 200, url.endsWith(".pdf") ? "application/pdf" : "text/html; charset=UTF-8",
                        "<html><head><title>" + doc[2] + "</title></head><body><p>" + doc[4] + "</p></body></html>\n");
                return;
            }
        }
        send(exchange, 404, "text/plain", "not found");
    }

    private static void redirect(final HttpExchange exchange) throws IOException {
        final String target = moved.get(exchange.getRequestURI().getPath());
        if (target == null) {
            send(exchange, 404, "text/plain", "not found");
        } else {
            exchange.getResponseHeaders().set("Location", target);
            send(exchange, 301, "text/plain", "moved to " + target);
        }
    }

    private static void send(final HttpExchange exchange, final int code, final String type, final String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Server", "search-service stand-in");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            exchange.sendResponseHeaders(code, -1);
        } else {
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private static Map<String, String> params(final HttpExchange exchange) {
        final Map<String, String> params = new HashMap<>();
        final String query = exchange.getRequestURI().getRawQuery();
        for (final String pair : query == null ? new String[0] : query.split("&")) {
            final int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static List<String> words(final String text) {
        final List<String> words = new ArrayList<>();
        for (final String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    private static int count(final List<String> words, final String word) {
        int count = 0;
        for (final String w : words) {
            count += w.equals(word) ? 1 : 0;
        }
        return count;
    }

    /** The corpus word closest to {@code word} by edit distance, or the word itself when none is close. */
    private static String nearest(final String word) {
        String nearest = word;
        int best = Math.max(1, word.length() / 3) + 1;
        for (final String candidate : vocabulary) {
            final int distance = distance(word, candidate);
            if (distance < best) {
                best = distance;
                nearest = candidate;
            }
        }
        return nearest;
    }

    private static int distance(final String a, final String b) {
        int[] previous = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            final int[] current = new int[b.length() + 1];
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                final int change = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + change);
            }
            previous = current;
        }
        return previous[b.length()];
    }

    /** An empty element whose attributes stand in the given order; their names only tell them apart. */
    private static String element(final String name, final String... values) {
        final StringBuilder sb = new StringBuilder("<").append(name);
        for (int i = 0; i < values.length; i++) {
            final String value = values[i] == null ? "" : values[i];
            sb.append(" a").append(i).append("=\"").append(value.replace("&", "&amp;").replace("<", "&lt;")
                    .replace("\"", "&quot;")).append('"');
        }
        return sb.append("/>\n").toString();
    }
}
