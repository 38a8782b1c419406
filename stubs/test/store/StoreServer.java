package store;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app store's web details page, which these machines can't reach. It serves
 * /store/apps/details?id=PACKAGE on 127.0.0.1 for the packages a run or test gives it, with the
 * version given: the page's "Additional information" rows (each a div.hAyfc holding its value in
 * span.htlgb), the fourth of them the current version, so the app's selector
 * ".hAyfc:nth-child(4) .htlgb span" reads it. An unknown package gets 404, as on the store. The app
 * reaches it through its "store_server" setting.
 */
public class StoreServer {
    public final Map<String, String> versions = new HashMap<>();
    public final List<String> requests = new ArrayList<>();
    private ServerSocket server;

    public void putApp(String packageName, String version) {
        versions.put(packageName, version);
    }

    /** Starts on a free loopback port and returns the base URL to store in "store_server". */
    public String start() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    answer(socket);
                } catch (IOException e) {
                    // closed by stop(), or a client gone
                }
            }
        }, "store-server");
        accept.setDaemon(true);
        accept.start();
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    public void stop() throws IOException {
        if (server != null) server.close();
    }

    /** One request a connection: "GET /store/apps/details?id=PACKAGE&hl=en HTTP/1.1", then headers. */
    private void answer(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String requestLine = in.readLine();
        for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
            // headers are not needed
        }
        String target = requestLine == null ? "" : requestLine.split(" ")[1];
        requests.add(target);
        int mark = target.indexOf('?');
        String id = null;
        if (target.startsWith("/store/apps/details") && mark > 0) {
            for (String pair : target.substring(mark + 1).split("&")) {
                if (pair.startsWith("id=")) id = URLDecoder.decode(pair.substring(3), "UTF-8");
            }
        }
        String version = id == null ? null : versions.get(id);
        String html;
        if (version == null) {
            html = "<html><body>Not Found</body></html>";
        } else {
            html = "<html><head><title>" + id + "</title></head><body><div class=\"IxB2fe\">"
                    + row("Updated", "1 January 2026") + row("Size", "Varies with device")
                    + row("Installs", "1,000+") + row("Current Version", version)
                    + row("Requires Android", "6.0 and up") + "</div></body></html>";
        }
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        String head = (version != null ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found")
                + "\r\nContent-Type: text/html; charset=UTF-8\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n";
        OutputStream out = socket.getOutputStream();
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private static String row(String name, String value) {
        return "<div class=\"hAyfc\"><div class=\"BgcNfc\">" + name + "</div><span class=\"htlgb\"><div class=\"IQ1z0d\">"
                + "<span class=\"htlgb\">" + value + "</span></div></span></div>";
    }
}
