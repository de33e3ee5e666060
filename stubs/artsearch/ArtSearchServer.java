/*
 * Stand-in for the album-art search services the app asks, which can't be reached here: an HTTP
 * server on localhost. /search?q=WORDS lists the URLs of the images in DIR whose file names hold
 * every word; /art/NAME serves one. Run: java stubs/artsearch/ArtSearchServer.java DIR PORT
 */
package artsearch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Locale;

public class ArtSearchServer
{
  public static HttpServer start(File dir, int port) throws IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    String base = "http://localhost:" + server.getAddress().getPort() + "/art/";
    server.createContext("/search", exchange -> {
      String query = String.valueOf(exchange.getRequestURI().getQuery()).replaceFirst("^q=", "");
      StringBuilder page = new StringBuilder("<html><body>\n");
      for (String name : dir.list()) {
        boolean match = true;
        for (String word : query.toLowerCase(Locale.ROOT).split("\\s+")) {
          match &= name.toLowerCase(Locale.ROOT).contains(word);
        }
        if (match) {
          page.append("<img src=\"").append(base).append(URLEncoder.encode(name, "UTF-8").replace("+", "%20")).append("\">\n");
        }
      }
      reply(exchange, page.append("</body></html>\n").toString().getBytes("UTF-8"));
    });
    server.createContext("/art/", exchange -> reply(exchange, Files.readAllBytes(
        new File(dir, exchange.getRequestURI().getPath().substring("/art/".length())).toPath())));
    server.start();
    return server;
  }

  private static void reply(HttpExchange exchange, byte[] body) throws IOException
  {
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  public static void main(String[] args) throws IOException
  {
    start(new File(args[0]), Integer.parseInt(args[1]));
  }
}
