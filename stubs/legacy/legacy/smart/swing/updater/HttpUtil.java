// Stands in for the maker's shared library (legacy.smart): the updater's HTTP(S) requests (form POSTs).
package legacy.smart.swing.updater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Vector;

public class HttpUtil {

    private static Proxy proxy = null;
    private static PasswordAuthentication proxyAuth = null;

    /** An empty host means no explicit proxy (the system's own choice); user and password authenticate at the proxy. */
    public static void setProxy(String host, String port, String user, String password) {
        proxy = host == null || host.isEmpty() ? null
                : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port == null || port.isEmpty() ? 80 : Integer.parseInt(port)));
        proxyAuth = proxy == null || user == null || user.isEmpty() ? null
                : new PasswordAuthentication(user, password == null ? new char[0] : password.toCharArray());
    }

    /** Posts params as form fields and returns the reply body. */
    public static StringBuffer postRequest(String url, Map params) throws Exception {
        try (InputStream in = post(url, params)) {
            return new StringBuffer(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new Exception("Connection error: " + url + ": " + e, e);
        }
    }

    /** Requests serverFilePath (field file) and opens localSavePath, creating its folders: {reply stream, file stream}. */
    public static Vector prepareSaveFile(String url, String serverFilePath, String localSavePath) throws Exception {
        InputStream in;
        try {
            in = post(url, Collections.singletonMap("file", serverFilePath));
        } catch (IOException e) {
            throw new Exception("Connection error: " + url + " " + serverFilePath + ": " + e, e);
        }
        File local = new File(localSavePath);
        if (local.getParentFile() != null) {
            local.getParentFile().mkdirs();
        }
        Vector v = new Vector();
        v.add(in);
        v.add(new FileOutputStream(local));
        return v;
    }

    private static InputStream post(String url, Map params) throws IOException {
        HttpURLConnection c = (HttpURLConnection) (proxy == null ? new URL(url).openConnection() : new URL(url).openConnection(proxy));
        if (proxyAuth != null) {
            c.setAuthenticator(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return getRequestorType() == RequestorType.PROXY ? proxyAuth : null;
                }
            });
        }
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        StringBuilder body = new StringBuilder();
        for (Object o : params.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(String.valueOf(e.getKey()), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
        }
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return c.getInputStream();
    }
}
