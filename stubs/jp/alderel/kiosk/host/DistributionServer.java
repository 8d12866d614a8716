package jp.alderel.kiosk.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Stand-in for the shop's distribution server (download.php), which can't be had here. It serves one
 * APK file on 127.0.0.1: "?update=1" gives its metadata, computed from the file (size, SHA-256, and
 * the package, versionCode and versionName that `aapt dump badging` reads from it), and
 * "?apk=1&v=" + its versionName gives its bytes. Any other request, or a file it can't read, is a 404.
 * The system property kiosk.update.base points AppUpdate here.
 */
public final class DistributionServer {
  /** Metadata fields that a test replaces, as a server with a wrong listing would send them. */
  public static final Map<String, Object> override = new HashMap<>();
  public static File apk;
  private static HttpServer server;

  public static void serve(File file) throws IOException {
    apk = file;
    override.clear();
    if (server != null) return;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/download.php", DistributionServer::answer);
    server.start();
    System.setProperty("kiosk.update.base",
        "http://127.0.0.1:" + server.getAddress().getPort() + "/download.php");
  }

  private static void answer(HttpExchange exchange) throws IOException {
    byte[] reply = null;
    try {
      byte[] body = Files.readAllBytes(apk.toPath());
      Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
      Matcher badging = Pattern.compile("package: name='([^']*)' versionCode='([0-9]+)' versionName='([^']*)'")
          .matcher(new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
      String query = exchange.getRequestURI().getRawQuery();
      boolean known = badging.find();
      if (known && "update=1".equals(query)) {
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(body)) hash.append(String.format("%02x", b & 255));
        JSONObject meta = new JSONObject().put("packageName", badging.group(1))
            .put("versionCode", Integer.parseInt(badging.group(2))).put("versionName", badging.group(3))
            .put("sizeBytes", body.length).put("sha256", hash);
        for (Map.Entry<String, Object> field : override.entrySet()) meta.put(field.getKey(), field.getValue());
        reply = meta.toString().getBytes(StandardCharsets.UTF_8);
      } else if (known && ("apk=1&v=" + badging.group(3)).equals(query)) {
        reply = body;
      }
    } catch (Exception unreadable) {
      // a file that can't be read is not served
    }
    exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
    try (OutputStream out = exchange.getResponseBody()) {
      if (reply != null) out.write(reply);
    }
  }
}
