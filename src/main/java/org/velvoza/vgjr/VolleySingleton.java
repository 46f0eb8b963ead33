package org.velvoza.vgjr;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One shared queue and image loader for the whole process, created on the first getInstance call.
 */
public class VolleySingleton {
    private static VolleySingleton mInstance;
    /**
     * The context is static and replaced only when the instance is created, so later calls to
     * getInstance ignore the context passed in.
     */
    private static ViewActivity mCtx;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    private VolleySingleton(ViewActivity context) {
        mCtx = context;
        mRequestQueue = getRequestQueue();

        mImageLoader = new ImageLoader(mRequestQueue,
                new ImageLoader.ImageCache() {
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
        if (mInstance == null) {
            mInstance = new VolleySingleton(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        try
        {
            if (mRequestQueue == null) {
                // The queue uses the application context, so it outlives the activity that created
                // it.
                mRequestQueue = Volley.newRequestQueue(mCtx.getApplicationContext());
            }
            return mRequestQueue;
        }
        catch (Exception ex)
        {
            mCtx.Error(null, ex, false);
            // Returns null on failure; addToRequestQueue then fails inside its own try and only
            // reports the error.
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
            mCtx.Error(null, ex, false);
        }
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
