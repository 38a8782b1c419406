// Stand-in for the app store's web details page, which these machines can't reach.
package store;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.LoopbackServer;

/**
 * It serves /store/apps/details?id=PACKAGE on 127.0.0.1 for the packages a run or test gives it, with the
 * version given: the page's "Additional information" rows (each a div.hAyfc holding its value in
 * span.htlgb), the fourth of them the current version, so the app's selector
 * ".hAyfc:nth-child(4) .htlgb span" reads it. An unknown package gets 404, as on the store. The app
 * reaches it through its "store_server" setting.
 */
public class StoreServer extends LoopbackServer {
    public final Map<String, String> versions = new HashMap<>();
    public final List<String> requests = new ArrayList<>();

    public void putApp(String packageName, String version) {
        versions.put(packageName, version);
    }

    /** "/store/apps/details?id=PACKAGE&hl=en". */
    @Override
    protected void answer(String target, OutputStream out) throws IOException {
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
        respond(out, version != null, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String row(String name, String value) {
        return "<div class=\"hAyfc\"><div class=\"BgcNfc\">" + name + "</div><span class=\"htlgb\"><div class=\"IQ1z0d\">"
                + "<span class=\"htlgb\">" + value + "</span></div></span></div>";
    }
}
