/*
 * Stand-in for the servers that the app talks to, which can't be had here: the web app's site
 * (stubs/site), the update server (/api/app/checkUpdate and the APK that it offers, which the build
 * makes from the app's own manifest with a higher version code) and the engine package download
 * (/api/zeus/download). One JDK HTTP server on this machine, port 18080; stubs/hosts sends
 * static.example here too. It prints a line per request with its path and User-Agent.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StubServer {

    public static final int PORT = 18080;
    // the package, version code and name that pom.xml gives target/stub-update.apk
    static final String PACKAGE = "com.baidu.lavasapp";
    static final int VERSION = 2;
    static final String VERSION_NAME = "1.1";
    static final String APK_PATH = "/apk/" + PACKAGE + "-v" + VERSION_NAME + ".apk";
    static final File APK = new File("target/stub-update.apk");
    static final File SITE = new File("stubs/site");

    private static HttpServer server;

    // Starts the server once; when the port is taken, another class loader of this JVM already serves.
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (BindException e) {
            return;
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        System.out.println("[stub server] " + exchange.getRequestURI() + " User-Agent: "
                + exchange.getRequestHeaders().getFirst("User-Agent"));
        if (path.equals("/api/app/checkUpdate")) {
            respond(exchange, 200, "application/json", checkUpdate(query).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/api/zeus/download") && query != null && query.startsWith("sdkVersion=")) {
            respond(exchange, 200, "application/octet-stream",
                    ("stand-in engine package, SDK " + query.substring(11)).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals(APK_PATH)) {
            respond(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(APK.toPath()));
        } else {
            File file = new File(SITE, path.equals("/") ? "index.html" : path.substring(1));
            if (file.isFile()) {
                respond(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
            } else {
                respond(exchange, 404, "text/html; charset=utf-8", "<h1>404 Not Found</h1>".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    static String checkUpdate(String query) throws IOException {
        if (!("apk=" + PACKAGE).equals(query)) {
            return "{\"status\":1,\"msg\":\"unknown package\"}";
        }
        return "{\"status\":0,\"data\":{\"version\":" + VERSION + ",\"versionName\":\"" + VERSION_NAME + "\","
                + "\"downloadUrl\":\"http://static.example:" + PORT + APK_PATH + "\","
                + "\"md5\":\"" + md5(Files.readAllBytes(APK.toPath())) + "\","
                + "\"updateContent\":[\"修复已知问题\",\"页面打开更快\"]}}";
    }

    static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String contentType(String name) {
        if (name.endsWith(".html")) {
            return "text/html; charset=utf-8";
        } else if (name.endsWith(".json")) {
            return "application/manifest+json";
        } else if (name.endsWith(".png")) {
            return "image/png";
        }
        return "application/octet-stream";
    }

    static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
