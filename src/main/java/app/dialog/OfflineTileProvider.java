/*
 * Supplies map tiles from a local cache and downloads missing ones in the background. getTileUrl
 * returns a file URL when the tile is already cached. Otherwise, when online, it queues a Volley
 * request that saves the tile into the cache and returns the remote URL so the map can still show
 * it this time. setCacheDir chooses the root under which tiles are stored.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import app.map2.VolleyRequestQueue;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class OfflineTileProvider extends UrlTileProvider {
    public Context context;
    public boolean offline;
    /**
     * Joined directly to the zoom/x/y path, so it needs a trailing separator; the empty default
     * gives a path relative to the working directory.
     */
    public String cacheDir = "";

    public OfflineTileProvider(Context c,
                               int width,
                               int height,
                               boolean offline) {
        // Tiles are always 256 by 256 pixels; the width and height arguments are only logged.
        super(256, 256);
        Log.d("test", "MyTileProvider() called with: c = [" + c + "], width = [" + width + "], height = [" + height + "], offline = [" + offline + "]");

        context = c;
        this.offline = offline;
    }

    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        String url = AppUtils.getTileUrl(context, zoom, x, y);
        // For example, cacheDir /tiles/, zoom 15, x 17000 and y 11000 give
        // /tiles/15/17000/11000.png.
        final String filePath = cacheDir + zoom + "/" + x + "/" + y + ".png";

        Log.d("test", "getTileUrl() called with: x = [" + x + "], y = [" + y + "], zoom = [" + zoom + "], url = [" + url + "]");

        File file = new File(filePath);

        // There are three outcomes: a file URL for a cached tile, the remote URL when not offline
        // and a network is available, or null, which leaves the tile empty.
        if (file.exists())
            try {
                return file.toURI().toURL();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            }
        else if (!offline && AppUtils.isNetworkAvailable(context)) {
            // The download runs alongside the map's own fetch of the same URL; a later call for
            // this tile finds the saved file instead.
            Request<Bitmap> imageRequest = new ImageRequest(url, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    Bitmap bitmap = (Bitmap) response;
                    // Save bitmap to cache directory
                    File cacheDirPath = new File(cacheDir + zoom + "/" + x);

                    if (!cacheDirPath.exists())
                        cacheDirPath.mkdirs();

                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(filePath);
                        // Saved as JPEG at quality 30 despite the .png name. Failures are only
                        // printed, leaving the tile uncached.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 30, out);
                        out.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }, 0, 0, ImageView.ScaleType.MATRIX, null, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });

            imageRequest.setTag("tile");

            VolleyRequestQueue.getInstance(context).addToQueue(imageRequest);
            try {
                return new URL(url);
            } catch (Exception e) {
                return null;
            }
        }
        else return null;
    }

    public void setCacheDir(String cacheDir) {
        // Calls cancelAll on the shared request queue before the directory changes.
        VolleyRequestQueue.getInstance(context).cancelAll();
        this.cacheDir = cacheDir;
    }
}
