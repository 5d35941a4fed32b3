/*
 * Stand-in for the portal's update server: serves a folder as /android-updates/ over HTTPS on
 * 127.0.0.1:443 with the key in -Dupdate.server.keystore. Given "user:password", it answers only
 * requests that carry them as HTTP Basic and challenges the others with 401.
 */
package ru.jalnetro.crm.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
  private UpdateServer() {}

  /** Serves folder until the returned server is stopped; credentials may be null. */
  public static HttpsServer start(Path folder, String credentials) throws Exception {
    char[] password = "changeit".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream input = new FileInputStream(System.getProperty("update.server.keystore"))) {
      keys.load(input, password);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keyManagers.getKeyManagers(), null, null);

    String authorization = credentials == null ? null : "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8"));
    Path root = folder.toAbsolutePath().normalize();
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/android-updates/", exchange -> {
      Path file = root.resolve(exchange.getRequestURI().getPath().substring("/android-updates/".length())).normalize();
      if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"updates\"");
        exchange.sendResponseHeaders(401, -1);
      } else if (!file.startsWith(root) || !Files.isRegularFile(file)) {
        exchange.sendResponseHeaders(404, -1);
      } else {
        byte[] body = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    server.start();
    return server;
  }
}
