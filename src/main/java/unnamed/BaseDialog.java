/*
 * A Dialog that creates its own Volley request queue and one retry policy in its constructor, for
 * subclasses to use when they send requests.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;

/**
 * A dialog that sends requests: it holds a request queue and a retry policy, as
 * BaseFragmentActivity does.
 */
public class BaseDialog extends Dialog {

    protected final int timeoutMs = 10 * 1000;
    private RequestQueue requestQueue;
    private RetryPolicy retryPolicy;

    public BaseDialog(Context context) {
        super(context);
        if (context instanceof Activity) {
            // Only an Activity context becomes the owner activity.
            setOwnerActivity((Activity) context);
        }
        requestQueue = Volley.newRequestQueue(context);
        // The first try waits 10 s. The one retry's timeout grows by the multiplier of 1 to 20 s,
        // so a failing request can take about 30 s in all.
        retryPolicy = new DefaultRetryPolicy(timeoutMs, 1, 1.0F);
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }
}
