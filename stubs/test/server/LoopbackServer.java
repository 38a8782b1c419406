// Base of the web-service stand-ins in stubs/test (tiles, geocoding, store): an HTTP server on 127.0.0.1 answering one GET a connection.
package server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public abstract class LoopbackServer {
    private ServerSocket server;

    /** Starts on a free loopback port and returns the base URL to store in the app's server setting. */
    public String start() throws IOException {
        server = new ServerSocket(0, 100, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    // "GET TARGET HTTP/1.1", then headers, which are not needed
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    String requestLine = in.readLine();
                    for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                    }
                    answer(requestLine == null ? "" : requestLine.split(" ")[1], socket.getOutputStream());
                } catch (IOException e) {
                    // closed by stop(), or a client gone
                }
            }
        }, getClass().getSimpleName());
        accept.setDaemon(true);
        accept.start();
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    public void stop() throws IOException {
        if (server != null) server.close();
    }

    /** Answers the request for target (path and query). */
    protected abstract void answer(String target, OutputStream out) throws IOException;

    /** Writes a 200 (found) or 404 response with the body. */
    protected static void respond(OutputStream out, boolean found, String contentType, byte[] body) throws IOException {
        String head = (found ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found")
                + "\r\nContent-Type: " + contentType + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }
}
