/*
 * Stands in for the external editor (an IDE outside this project, which no package registry
 * serves) that the Edit entries ask to open a file: kiv.editor.EditorHttpProxy sends it JSON-RPC 2.0
 * notifications, one connection each, as POST http://localhost:10978/kiv/editor. This program
 * answers openEditor {"file"} and openTheorem {"file", "name"} with 204 and prints each one; it
 * opens nothing. Any other path, method or body gets an error status.
 */
package editor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class EditorStandIn {
  static final int PORT = 10978;
  static final String ROUTE = "/kiv/editor";

  public static void main(String[] args) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
    server.createContext("/", EditorStandIn::handle);
    server.start();
    System.out.println("Editor stand-in listening on http://localhost:" + PORT + ROUTE);
  }

  static void handle(HttpExchange exchange) throws IOException {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    int status;
    if (!exchange.getRequestURI().getPath().equals(ROUTE)) status = 404;
    else if (!exchange.getRequestMethod().equals("POST")) status = 405;
    else {
      String request = request(body);
      if (request == null) status = 400;
      else {
        System.out.println(request);
        status = 204;
      }
    }
    if (status != 204) System.out.println("rejected (" + status + "): " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
    exchange.sendResponseHeaders(status, -1);
    exchange.close();
  }

  /** The printed form of an openEditor or openTheorem notification, null for any other body. */
  static String request(String body) {
    try {
      JsonObject req = JsonParser.parseString(body).getAsJsonObject();
      if (!"2.0".equals(string(req, "jsonrpc")) || !req.has("params")) return null;
      JsonObject params = req.getAsJsonObject("params");
      String method = string(req, "method");
      String file = string(params, "file");
      if (file == null) return null;
      if ("openEditor".equals(method)) return "openEditor file: " + file;
      String name = string(params, "name");
      if ("openTheorem".equals(method) && name != null) return "openTheorem file: " + file + " name: " + name;
      return null;
    } catch (RuntimeException e) {
      return null;
    }
  }

  /** The string member key of the object, null if it has none. */
  static String string(JsonObject object, String key) {
    JsonElement e = object.get(key);
    return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() ? e.getAsString() : null;
  }
}
