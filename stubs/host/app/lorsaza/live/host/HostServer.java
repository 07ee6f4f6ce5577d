// Stand-in for the app's servers (tvhost.example and reports.example), run in the launcher's JVM. The JVM's
// proxy settings point at it, so the app keeps its URLs. It serves a folder:
// - GET /files/update.php?p=<platform>&s=<site>: the newest version code among the apks published in
//   files/<platform>/<site>/ and its download url; an empty answer when none is published.
// - POST /v3/master/customers/send_report.php: keeps the multipart part "log" as reports/<id>.txt and answers
//   {"body":{"report_id":"<id>"}}.
// - any other GET: the file at that path (media, subtitles, apks).
package app.lorsaza.live.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public final class HostServer {

    private HostServer() {
    }

    public static HttpServer start(final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(folder, exchange);
            } catch (IOException | RuntimeException ex) {
                answer(exchange, 500, ex.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    private static void handle(File folder, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = "http://" + exchange.getRequestURI().getHost();
        if ("POST".equals(exchange.getRequestMethod()) && "/v3/master/customers/send_report.php".equals(path)) {
            File reports = new File(folder, "reports");
            reports.mkdirs();
            String id = String.valueOf(reports.list().length + 1);
            Files.write(new File(reports, id + ".txt").toPath(), part(exchange, "log"));
            answer(exchange, 200, ("{\"body\":{\"report_id\":\"" + id + "\"}}").getBytes(StandardCharsets.UTF_8));
        } else if ("/files/update.php".equals(path)) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String published = "files/" + query.get("p") + "/" + query.get("s");
            File[] apks = new File(folder, published).listFiles((dir, name) -> name.endsWith(".apk"));
            int newest = -1;
            String url = null;
            for (File apk : apks == null ? new File[0] : apks) {
                int version = Integer.parseInt(Device.badging(apk)[1]);
                if (version > newest) {
                    newest = version;
                    url = host + "/" + published + "/" + apk.getName();
                }
            }
            answer(exchange, 200, (url == null ? "" : newest + "\n" + url).getBytes(StandardCharsets.UTF_8));
        } else {
            File file = new File(folder, path);
            if (file.isFile()) {
                String type = Files.probeContentType(file.toPath());
                if (type != null) {
                    exchange.getResponseHeaders().set("Content-Type", type);
                }
                answer(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                answer(exchange, 404, new byte[0]);
            }
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
        }
        return query;
    }

    /** The content of the named part of a multipart/form-data body. */
    private static byte[] part(HttpExchange exchange, String name) throws IOException {
        String boundary = "--" + exchange.getRequestHeaders().getFirst("Content-Type").replaceFirst(".*boundary=", "");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int content = part.indexOf("\r\n\r\n");
            if (content >= 0 && part.substring(0, content).contains("name=\"" + name + "\"")) {
                return part.substring(content + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        throw new IOException("no part " + name);
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
