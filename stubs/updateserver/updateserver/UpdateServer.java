// Stands in for the update server (which can't be had): a small HTTPS server on loopback serving a folder to the
// program's updater. Form POSTs:
//   .../list  fields directory, file: <files><fileSet reqDir="<directory>"><file name="/<path below directory>"
//             md5="<lower-case hex>" size="<bytes>"/>...</fileSet></files> for the files below <folder>/<directory>
//             whose path ends with "/<file>" (all of them when file is empty);
//   .../file  field file (= reqDir + name): that file's bytes.
// Zipped data folders are plain .zip files in the folder.
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {

    private final Path root;
    private final HttpsServer server;

    /** Serves folder on 127.0.0.1:port (0 = any free port) with the key in keyStore (PKCS12 or JKS). */
    public UpdateServer(Path folder, int port, File keyStore, char[] password) throws Exception {
        root = folder.toAbsolutePath().normalize();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(keyStore, password), password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            System.out.println("[update server] " + ex.getRequestMethod() + " " + path + " " + form);
            if (path.endsWith("/list")) {
                byte[] body = list(form.getOrDefault("directory", ""), form.getOrDefault("file", "")).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                return;
            }
            Path file = path.endsWith("/file") ? resolve(form.getOrDefault("file", "")) : null;
            if (file == null || !Files.isRegularFile(file)) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.sendResponseHeaders(200, Files.size(file));
            Files.copy(file, ex.getResponseBody());
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    /**
     * The list for directory and file: the files below directory whose path ends with "/" + file (all of them when
     * file is empty), each named by its path below directory with a leading "/".
     */
    String list(String directory, String file) throws Exception {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<files><fileSet reqDir=\"")
                .append(escape(directory)).append("\">\n");
        Path dir = resolve(directory);
        if (dir != null && Files.isDirectory(dir)) {
            List<Path> files;
            try (Stream<Path> walk = Files.walk(dir)) {
                files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            }
            for (Path p : files) {
                String name = "/" + dir.relativize(p).toString().replace(File.separatorChar, '/');
                if (!file.isEmpty() && !name.endsWith("/" + file)) {
                    continue;
                }
                xml.append("<file name=\"").append(escape(name)).append("\" md5=\"").append(md5(p))
                        .append("\" size=\"").append(Files.size(p)).append("\"/>\n");
            }
        }
        return xml.append("</fileSet></files>\n").toString();
    }

    /** The path below the served folder, or null when rel leaves it. */
    private Path resolve(String rel) {
        Path p = root.resolve(rel.replaceFirst("^/+", "")).normalize();
        return p.startsWith(root) ? p : null;
    }

    private static String md5(Path p) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(p)));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** Arguments: folder port keystore [storepass, default changeit]. */
    public static void main(String[] args) throws Exception {
        UpdateServer s = new UpdateServer(Paths.get(args[0]), Integer.parseInt(args[1]), new File(args[2]),
                (args.length > 3 ? args[3] : "changeit").toCharArray());
        System.out.println("[update server] https://127.0.0.1:" + s.getPort() + "/ serving " + s.root);
    }
}
