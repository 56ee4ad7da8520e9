package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;

public class BaseBleFragment extends Fragment {

    /**
     * Timeout per request attempt, in milliseconds (10 s).
     */
    protected final int timeoutMs = 10000;
    protected RequestQueue requestQueue;
    protected RetryPolicy retryPolicy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses rely on requestQueue and retryPolicy, so they must call super.onCreate(Bundle)
        // before sending requests.
        requestQueue = Volley.newRequestQueue(getContext());
        retryPolicy = new DefaultRetryPolicy(timeoutMs, 1, 1.0F);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * True once the fragment is added to its activity; hosts call into a fragment only then.
     */
    public boolean isReady() {
        return isAdded();
    }
}
