// Stand-in for the map tile servers (Thunderforest's outdoors tiles, Google's Static Maps), which these machines can't reach.
package tiles;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import server.LoopbackServer;

/**
 * An HTTP server on 127.0.0.1 that answers every tile request with a small PNG (256 x 256, one
 * colour made from the tile's z/x/y, so a tile stored under another z/x/y shows) and records the
 * tile it was asked for as "z/x/y". It takes the two shapes the app asks
 * for: "/outdoors/Z/X/Y@2x.png?apikey=..." (or any ".../Z/X/Y.png"), and
 * "/maps/api/staticmap?center=LAT,LON&zoom=Z&..." whose centre names the tile. Anything else
 * gets 404. The app reaches it through its "tile_server" setting.
 */
public class TileServer extends LoopbackServer {
    private static final Pattern PATH = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)(@2x)?\\.png$");

    /** The tiles asked for, "z/x/y", in the order the requests came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /** The colour of tile "z/x/y": red from z, green from x, blue from y (each mod 256). */
    static Color colour(String tile) {
        String[] zxy = tile.split("/");
        return new Color(Integer.parseInt(zxy[0]) * 13 & 0xff, Integer.parseInt(zxy[1]) & 0xff,
                Integer.parseInt(zxy[2]) & 0xff);
    }

    /** Whether an image file (PNG or a lossy JPEG copy) shows tile "z/x/y"'s colour. */
    public static boolean shows(String tile, File file) throws IOException {
        BufferedImage image = ImageIO.read(file);
        if (image == null) return false;
        Color want = colour(tile), got = new Color(image.getRGB(image.getWidth() / 2, image.getHeight() / 2));
        return Math.abs(want.getRed() - got.getRed()) + Math.abs(want.getGreen() - got.getGreen())
                + Math.abs(want.getBlue() - got.getBlue()) < 24;
    }

    private static byte[] png(String tile) throws IOException {
        int rgb = colour(tile).getRGB();
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 256; x++)
            for (int y = 0; y < 256; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The tile a request names, "z/x/y", or null. */
    static String tile(String target) throws IOException {
        int mark = target.indexOf('?');
        String path = mark < 0 ? target : target.substring(0, mark);
        Matcher m = PATH.matcher(path);
        if (m.find()) return m.group(1) + "/" + m.group(2) + "/" + m.group(3);
        if (!path.equals("/maps/api/staticmap") || mark < 0) return null;
        String center = null, zoom = null;
        for (String pair : target.substring(mark + 1).split("&")) {
            if (pair.startsWith("center=")) center = URLDecoder.decode(pair.substring(7), "UTF-8");
            if (pair.startsWith("zoom=")) zoom = pair.substring(5);
        }
        if (center == null || zoom == null) return null;
        String[] latLon = center.split(",");
        int z = Integer.parseInt(zoom);
        double lat = Math.toRadians(Double.parseDouble(latLon[0]));
        double lon = Double.parseDouble(latLon[1]);
        int x = (int) Math.floor((lon + 180.0) / 360.0 * (1 << z));
        int y = (int) Math.floor((1.0 - Math.log(Math.tan(lat) + 1.0 / Math.cos(lat)) / Math.PI) / 2.0 * (1 << z));
        return z + "/" + x + "/" + y;
    }

    @Override
    protected void answer(String target, OutputStream out) throws IOException {
        String tile = tile(target);
        if (tile != null) requests.add(tile);
        respond(out, tile != null, "image/png", tile != null ? png(tile) : new byte[0]);
    }
}
