/*
 * Tests ObjectCommunicatorImpl against an in-process HTTP server on a free loopback port. The
 * server's handler records each request's method, headers and body in fields, then answers "reply
 * to <METHOD> <body>" with the status held in the status field. Tests can therefore check both
 * what was sent and how the reply is read. Cases cover the standard headers, which Authorization
 * token is sent, replies of 400 or more turning into InvalidObjectException, and the message for a
 * refused connection.
 */
package com.zaldarex.vie.comms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.zaldarex.vie.comms.util.ObjectCommunicatorImpl.SecurityToken;
import com.zaldarex.vie.comms.version.Version;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ObjectCommunicatorImplTest {

    /**
     * Same format as the example helper: UTF-8 with no framing, read to the end of the stream.
     */
    static final SerialisationHelper<String> TEXT = new SerialisationHelper<String>() {
        @Override
        public void writeObject(OutputStream os, String object) throws IOException {
            os.write(object.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String readObject(InputStream is) throws IOException {
            return new String(readAll(is), StandardCharsets.UTF_8);
        }
    };

    private HttpServer server;
    private String base;
    /**
     * These fields are volatile because the test thread sets status and reads the others, while
     * the server's handler thread does the reverse.
     */
    private volatile int status = 200;
    private volatile String method;
    private volatile String body;
    private volatile Headers headers;

    @Before
    public void startServer() throws IOException {
        // Port 0 picks a free port. A backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            headers = exchange.getRequestHeaders();
            // The request body is read before replying. A GET sends none, so body becomes "".
            body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            byte[] reply = ("reply to " + method + " " + body).getBytes(StandardCharsets.UTF_8);
            // The declared length matches the reply bytes exactly, so the client reads the full
            // text.
            exchange.sendResponseHeaders(status, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        // The context "/" matches any path, including /objects/1.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/objects/1";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void postGetAndDeleteReachTheServerWithTheStandardHeaders() throws Exception {
        // Made with a base URL, so the no-argument post, get and delete go to base.
        ObjectCommunicator<String> communicator =
                new ObjectCommunicatorImpl<>(base, TEXT, new SecurityToken("session-1"));

        assertEquals("reply to POST hello", communicator.post("hello"));
        assertEquals("hello", body);
        assertEquals(Version.CURRENT_VERSION, headers.getFirst("X-ClientVersion"));
        assertEquals("1", headers.getFirst("X-ProtocolVersion"));
        // The session token is sent with the "X-Jazz-Session " prefix.
        assertEquals("X-Jazz-Session session-1", headers.getFirst("Authorization"));

        // The GET has no body, so the echo ends with the space after GET.
        assertEquals("reply to GET ", communicator.get());
        assertEquals("GET", method);

        communicator.delete();
        assertEquals("DELETE", method);
    }

    @Test
    public void basicAuthTokenWinsOverTheSessionTokenAndNoneSendsNoHeader() throws Exception {
        // A second token "Basic abc" is sent as-is instead of the session token.
        new ObjectCommunicatorImpl<>(TEXT, new SecurityToken("session-1"), new SecurityToken("Basic abc"))
                .post(new URL(base), "x");
        assertEquals("Basic abc", headers.getFirst("Authorization"));

        // With NONE and a token holding null, no Authorization header is sent at all.
        new ObjectCommunicatorImpl<>(TEXT, SecurityToken.NONE, new SecurityToken(null)).get(new URL(base));
        assertNull(headers.getFirst("Authorization"));
    }

    @Test
    public void repliesOf400OrMoreBecomeInvalidObjectException() throws Exception {
        ObjectCommunicator<String> communicator = new ObjectCommunicatorImpl<>(base, TEXT, SecurityToken.NONE);
        // The handler reads status on each request, so this sets the code for the next one.
        status = 404;
        try {
            communicator.get();
            fail("no exception for GET");
        } catch (InvalidObjectException e) {
            assertEquals(404, e.getResponseCode());
        }
        status = 500;
        try {
            communicator.post("x");
            fail("no exception for POST");
        } catch (InvalidObjectException e) {
            assertEquals(500, e.getResponseCode());
        }
    }

    @Test
    public void refusedPostNamesHostAndPort() throws Exception {
        int port;
        // Binding and then closing a socket yields a port with nothing listening, so the POST is
        // refused.
        try (ServerSocket socket = new ServerSocket(0, 1, server.getAddress().getAddress())) {
            port = socket.getLocalPort();
        }
        try {
            new ObjectCommunicatorImpl<>("http://127.0.0.1:" + port + "/x", TEXT, SecurityToken.NONE).post("x");
            fail("no exception");
        } catch (ConnectException e) {
            assertEquals("connection refused to 127.0.0.1:" + port, e.getMessage());
        }
    }

    /**
     * Copies the stream 4096 bytes at a time until read returns -1.
     */
    static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = is.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
