/*
 * Keeps one process-wide Volley RequestQueue and an ImageLoader backed by an in-memory bitmap
 * cache. getInstance records the calling activity and creates the instance on first use. The queue
 * is built lazily from that activity's application context, and failures are reported to the
 * activity that called last.
 */
package org.velvoza.vgjr;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.lang.ref.WeakReference;

public class VolleySingleton {
    private static VolleySingleton mInstance;
    /**
     * The activity that called getInstance last, held weakly so that a destroyed one is not kept
     * alive; errors are reported to it.
     */
    private static WeakReference<ViewActivity> mCtx;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    private VolleySingleton(ViewActivity context) {
        // Runs inside getInstance after mCtx is assigned; getRequestQueue needs that context to
        // build the queue.
        mRequestQueue = getRequestQueue();

        mImageLoader = new ImageLoader(mRequestQueue,
                new ImageLoader.ImageCache() {
                    // Android's LruCache counts entries by default, so this keeps up to 200
                    // bitmaps keyed by URL and evicts the least recently used.
                    private final LruCache<String, Bitmap>
                            cache = new LruCache<String, Bitmap>(200);

                    @Override
                    public Bitmap getBitmap(String url) {
                        return cache.get(url);
                    }

                    @Override
                    public void putBitmap(String url, Bitmap bitmap) {
                        cache.put(url, bitmap);
                    }
                });
    }

    public static synchronized VolleySingleton getInstance(ViewActivity context) {
        // Replaced on every call, even when the instance already exists, so error reports go to
        // the newest caller.
        mCtx = new WeakReference<>(context);
        if (mInstance == null) {
            mInstance = new VolleySingleton(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        try
        {
            if (mRequestQueue == null) {
                // The application context is used rather than the activity, so the queue does not
                // hold the activity itself.
                mRequestQueue = Volley.newRequestQueue(mCtx.get().getApplicationContext());
            }
            return mRequestQueue;
        }
        catch (Exception ex)
        {
            mCtx.get().Error(null, ex, false);
            // Returns null when the queue cannot be built; addToRequestQueue's catch then reports
            // the failed add.
            return null;
        }
    }

    public <T> void addToRequestQueue(Request<T> req) {
        try
        {
            getRequestQueue().add(req);
        }
        catch (Exception ex)
        {
            mCtx.get().Error(null, ex, false);
        }
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
