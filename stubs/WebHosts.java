// Stand-in for the web hosts App.java calls: the version manifest host, the help-centre host of the
// edition changelogs and the update host. One HTTPS server on 127.0.0.1:443 serves all three from a
// data folder; stubs/hosts points their names here and stubs/keystore.p12 holds its certificate.
//
// Run from the project root: java stubs/WebHosts.java <dataFolder>
//   /api/v2/help_center/en-us/sections/<section>/articles.json?page=P&per_page=N
//       the objects in <dataFolder>/articles/, by file name, in pages of N, with next_page
//   /api/v2/help_center/en-us/articles/<id>.json
//       {"article": <the object whose "id" is id>}, or 404
//   any other path: the file at that path under <dataFolder>, or 404

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebHosts {
    private static final char[] PASSWORD = "torravio".toCharArray();
    /**
     * The section id is matched by [^/]+ and then ignored, so every section gives the same
     * articles, unlike the help-centre API, which lists only the articles of the named section.
     */
    private static final Pattern LIST = Pattern.compile("/api/v2/help_center/en-us/sections/[^/]+/articles\\.json");
    private static final Pattern ARTICLE = Pattern.compile("/api/v2/help_center/en-us/articles/([^/]+)\\.json");
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*\"?([^\",}\\s]+)");

    public static void main(String[] args) throws Exception {
        Path data = Path.of(args[0]).toAbsolutePath().normalize();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("stubs", "keystore.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try {
                serve(exchange, data);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Stand-in hosts serving " + data + " on https://127.0.0.1:443");
    }

    private static void serve(HttpExchange exchange, Path data) throws IOException {
        String path = exchange.getRequestURI().getPath();
        List<String> articles = articles(data.resolve("articles"));

        if (LIST.matcher(path).matches()) {
            String query = exchange.getRequestURI().getQuery();
            int page = Integer.parseInt(parameter(query, "page", "1"));
            int size = Integer.parseInt(parameter(query, "per_page", "30"));
            int from = Math.min((page - 1) * size, articles.size());
            int to = Math.min(from + size, articles.size());
            String next = to < articles.size()
                    ? "\"https://" + exchange.getRequestHeaders().getFirst("Host") + path
                            + "?page=" + (page + 1) + "&per_page=" + size + "\""
                    : "null";
            send(exchange, 200, "{\"articles\": [" + String.join(",\n", articles.subList(from, to))
                    + "], \"next_page\": " + next + "}");
            return;
        }

        Matcher article = ARTICLE.matcher(path);
        if (article.matches()) {
            for (String object : articles) {
                Matcher id = ID.matcher(object);
                if (id.find() && id.group(1).equals(article.group(1))) {
                    send(exchange, 200, "{\"article\": " + object + "}");
                    return;
                }
            }
            send(exchange, 404, "{\"error\": \"RecordNotFound\"}");
            return;
        }

        Path file = data.resolve(path.substring(1)).normalize();
        if (!file.startsWith(data) || !Files.isRegularFile(file)) {
            send(exchange, 404, "Not found: " + path);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type",
                path.endsWith(".json") ? "application/json" : "application/octet-stream");
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    private static List<String> articles(Path folder) throws IOException {
        List<String> objects = new ArrayList<>();
        if (Files.isDirectory(folder)) {
            try (Stream<Path> files = Files.list(folder).sorted()) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    objects.add(Files.readString(file).trim());
                }
            }
        }
        return objects;
    }

    private static String parameter(String query, String name, String otherwise) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return otherwise;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
