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

import v0.l_2;
import v0.m_2;
import v0.q_2;

public class VolleyRequestQueue {
    public static VolleyRequestQueue instance;
    /**
     * Each constructor replaces this. getInstance constructs only once, so contexts passed on
     * later calls are ignored.
     */
    public static Context appContext;
    public m_2 requestQueue;
    /**
     * Holds at most 20 entries, since the default sizeOf counts each entry as 1.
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
     * Synchronized, so concurrent first calls share one instance.
     */
    public static synchronized VolleyRequestQueue getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyRequestQueue(context);
        }
        return instance;
    }

    public <T> void addToQueue(l_2<T> request) {
        m_2 queue = getRequestQueue();

        Objects.requireNonNull(queue);
        request.k = queue;
        synchronized (queue.c) {
            queue.c.add(request);
        }

        // The atomic counter gives each request a number in add order.
        request.j = queue.a.incrementAndGet();

        request.a("add-to-queue");

        // Requests with l false skip key grouping and go straight to queue.e.
        if (!request.l) {
            queue.e.add(request);
            return;
        }

        synchronized (queue.b) {
            String cacheKey = request.d();
            if (queue.b.containsKey(cacheKey)) {
                // A null value means a request with this key was already sent on with nobody
                // waiting. The first waiter creates the list.
                Queue requestQueue = queue.b.get(cacheKey);
                if (requestQueue == null) {
                    requestQueue = new LinkedList<>();
                }
                requestQueue.add(request);
                queue.b.put(cacheKey, requestQueue);
                if (q_2.a) {
                    q_2.d("Request for cacheKey=%s is in flight, putting on hold.", cacheKey);
                }
            } else {
                // The first request for a key marks the key and is the only one passed to queue.d.
                queue.b.put(cacheKey, null);
                queue.d.add(request);
            }
        }
    }

    // Cancels every pending request tagged "tile".
    public void cancelAll() {
        m_2 queue = getRequestQueue();

        Objects.requireNonNull(queue);
        synchronized (queue.c) {
            for (l_2 request : queue.c) {

                boolean shouldCancel = request.q == "tile" ? true : false;

                if (shouldCancel) {
                    request.m = true;
                }
            }
        }
    }

    /**
     * Built lazily once, with a 5 MiB (5,242,880 byte) cache in the "volley" folder under the app
     * cache. appVersion stays 0 if the package lookup fails.
     */
    public m_2 getRequestQueue() {
        if (requestQueue == null) {
            Context context = appContext.getApplicationContext();
            File cacheDir = new File(context.getCacheDir(), "volley");
            int appVersion = 0;
            try {
                String pkg = context.getPackageName();
                PackageInfo info = context.getPackageManager().getPackageInfo(pkg, 0);
                appVersion = info.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
            }
            w0.f_2 stack = new w0.f_2();
            w0.a_2 network = new w0.a_2(stack);
            m_2 tmp = new m_2(new w0.c_2(cacheDir, 5 * 1024 * 1024), network);

            // Stop any running dispatchers before starting fresh ones.
            if (tmp.j != null) {
                tmp.j.h = true;
                tmp.j.interrupt();
            }
            for (int i = 0; i < tmp.i.length; i++) {
                if (tmp.i[i] != null) {
                    tmp.i[i].h = true;
                    tmp.i[i].interrupt();
                }
            }

            // One thread serves d and e. Then one thread per slot of tmp.i serves e, so the worker
            // count equals tmp.i.length.
            tmp.j = new v0.c_2(tmp.d, tmp.e, tmp.f, tmp.h);
            tmp.j.start();

            for (int i = 0; i < tmp.i.length; i++) {
                v0.h_2 networkDispatcher = new v0.h_2(tmp.e, tmp.g, tmp.f, tmp.h);
                tmp.i[i] = networkDispatcher;
                networkDispatcher.start();
            }

            // Assigned only after every thread has started.
            requestQueue = tmp;
        }
        return requestQueue;
    }
}
