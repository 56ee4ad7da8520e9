package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BaseBleFragment extends he {

    /**
     * Timeout per request attempt, in milliseconds (10 s).
     */
    protected final int timeoutMs = 10000;
    protected mo requestQueue;
    protected mr retryPolicy;

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        // Subclasses rely on requestQueue and retryPolicy, so they must call super.a(Bundle)
        // before sending requests.
        requestQueue = nk.a(j());
        retryPolicy = new me(timeoutMs, 1, 1.0F);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.a(inflater, container, savedInstanceState);
    }
}
