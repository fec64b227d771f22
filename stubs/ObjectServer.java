// A stand-in for the object server that ObjectCommunicatorImpl talks to, which can't be had here.
// It keeps text objects in memory by request path: POST stores the body and answers it back, GET
// answers the stored body (404 when there is none), DELETE removes it (404 when there is none).
// Run: java stubs/ObjectServer.java PORT (listens on 127.0.0.1 only).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ObjectServer {

    private static final Map<String, byte[]> OBJECTS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ObjectServer::handle);
        server.start();
        System.out.println("object server on 127.0.0.1:" + args[0]);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        byte[] reply;
        switch (method) {
            case "POST":
                reply = exchange.getRequestBody().readAllBytes();
                OBJECTS.put(path, reply);
                break;
            case "GET":
                reply = OBJECTS.get(path);
                break;
            case "DELETE":
                reply = OBJECTS.remove(path) == null ? null : new byte[0];
                break;
            default:
                reply = null;
        }
        int status = reply == null ? 404 : 200;
        System.out.printf("%s %s %d X-ClientVersion=%s X-ProtocolVersion=%s Accept-Language=%s Authorization=%s%n",
                method, path, status, header(exchange, "X-ClientVersion"), header(exchange, "X-ProtocolVersion"),
                header(exchange, "Accept-Language"), header(exchange, "Authorization"));
        exchange.sendResponseHeaders(status, reply == null || reply.length == 0 ? -1 : reply.length);
        if (reply != null) {
            exchange.getResponseBody().write(reply);
        }
        exchange.close();
    }

    private static String header(HttpExchange exchange, String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }
}
