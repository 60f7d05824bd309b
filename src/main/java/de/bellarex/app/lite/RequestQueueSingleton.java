package de.bellarex.app.lite;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley queue per process, built from the application context so no activity is held.
 */
public class RequestQueueSingleton {
    private static RequestQueueSingleton m_instance;
    private static Context ctx;
    private RequestQueue m_requestQueue;

    private RequestQueueSingleton(Context context) {
        ctx = context.getApplicationContext();
        m_requestQueue = getRequestQueue();
    }

    /**
     * Only the context of the first call is kept; later callers' contexts are ignored.
     */
    public static synchronized RequestQueueSingleton getInstance(Context context) {
        if (null == m_instance) {
            m_instance = new RequestQueueSingleton(context);
        }
        return m_instance;
    }

    public RequestQueue getRequestQueue() {
        if (null == m_requestQueue) {
            // getApplicationContext() is key, it keeps you from leaking the
            // Activity or BroadcastReceiver if someone passes one in.
            m_requestQueue = Volley.newRequestQueue(ctx.getApplicationContext());
        }
        return m_requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        if( null == req)
            return;
        // keep a caller-given tag so cancelAll(tag) can find the request
        if( null == req.getTag())
            req.setTag(this);
        getRequestQueue().add(req);
    }

    /**
     * Uses the queue field directly; the constructor has already filled it.
     */
    public void cancelAll(String tag) {
        m_requestQueue.cancelAll(tag);
    }
}
