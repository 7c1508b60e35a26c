// Stand-in for the embedded server, the Python module pelvotec_android (a separate program that
// this repository doesn't hold), called through the Chaquopy stand-in. start serves the files under
// webDir over HTTP on 127.0.0.1 with the JDK's HTTP server; sync has no server to sync with here and
// only notes the time of the sync in filesDir/last-sync.

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class pelvotec_android {

    public static String start(String filesDir, String deviceId, String webDir) throws IOException {
        Path root = Paths.get(webDir).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (Files.isDirectory(file)) file = file.resolve("index.html");
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file);
            String type = URLConnection.guessContentTypeFromName(file.toString());
            exchange.getResponseHeaders().set("Content-Type",
                    type != null ? type : "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static void sync(String filesDir, String deviceId) throws IOException {
        Files.write(Paths.get(filesDir, "last-sync"),
                String.valueOf(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
    }
}
