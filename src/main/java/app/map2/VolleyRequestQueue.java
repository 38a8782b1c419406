/*
 * Holds one process-wide Volley RequestQueue, backed by a disk cache in the app's cache folder and
 * an HttpURLConnection-based network stack. getInstance creates the single object on its first
 * call. Its constructor stores the context in a static field and builds and starts the queue at
 * once, and addToQueue and cancelAll reuse that queue through getRequestQueue.
 */
package app.map2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

public class VolleyRequestQueue {
    public static VolleyRequestQueue instance;
    public static Context appContext;
    public RequestQueue requestQueue;
    /**
     * With LruCache's default size of one per entry, this holds at most 20 bitmaps.
     */
    private LruCache cacheList = new LruCache<String, Bitmap>(20);
    private Map<String, String> imagesCache = new HashMap<String, String>();
    private Map<String, File> tileCache = new HashMap<String, File>();
    private Handler mainHandler;

    public VolleyRequestQueue(Context context) {
        appContext = context;
        requestQueue = getRequestQueue();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * synchronized so that concurrent first calls build only one instance; the context passed on
     * later calls is ignored.
     */
    public static synchronized VolleyRequestQueue getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyRequestQueue(context);
        }
        return instance;
    }

    public <T> void addToQueue(Request<T> request) {
        getRequestQueue().add(request);
    }

    // Cancels every pending request tagged "tile".
    public void cancelAll() {
        getRequestQueue().cancelAll("tile");
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Uses the application context, which outlives any Activity passed to getInstance.
            Context context = appContext.getApplicationContext();
            File cacheDir = new File(context.getCacheDir(), "volley");
            int appVersion = 0;
            try {
                String pkg = context.getPackageName();
                PackageInfo info = context.getPackageManager().getPackageInfo(pkg, 0);
                appVersion = info.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
            }
            // The disk cache is capped at 5 * 1024 * 1024 = 5,242,880 bytes.
            RequestQueue tmp = new RequestQueue(new DiskBasedCache(cacheDir, 5 * 1024 * 1024), new BasicNetwork(new HurlStack()));
            // start stops any running dispatchers before starting fresh ones: one cache thread
            // and the network thread pool.
            tmp.start();

            requestQueue = tmp;
        }
        return requestQueue;
    }
}
