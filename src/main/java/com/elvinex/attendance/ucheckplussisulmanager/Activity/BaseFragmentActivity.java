/*
 * Shared base for the app's fragment screens. onCreate builds a Volley request queue and retry
 * policy, loads two string resources into the ByteStore singleton, and installs the toolbar.
 * Subclasses call super.onCreate first, then swap fragments into the main container through
 * replaceFragment. Toolbar navigation clicks go to whichever NavigationCallback was last
 * registered. On resume, devices at API 23 and above run a location-provider check that only logs.
 */
package com.elvinex.attendance.ucheckplussisulmanager.Activity;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;
import com.elvinex.attendance.ucheckplussisulmanager.R;

import java.nio.charset.Charset;

import unnamed.AppLog;
import unnamed.AppUtil;
import unnamed.ByteStore;

public class BaseFragmentActivity extends AppCompatActivity {
    protected RequestQueue requestQueue;
    protected RetryPolicy retryPolicy;
    /**
     * 10 * 1000 = 10000, passed as the first argument to DefaultRetryPolicy below.
     */
    protected final int timeoutMs = 10 * 1000;
    protected FrameLayout mainContainer;

    private Toolbar toolbar;
    private Context context;
    /**
     * Null until setNavigationCallback is called; navigation clicks are ignored while it is null.
     */
    private NavigationCallback navigationCallback;

    public interface NavigationCallback {
        void onNavigationClick();
    }

    public void setNavigationCallback(NavigationCallback navigationCallback) {
        this.navigationCallback = navigationCallback;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_fragment_activity);

        // Must be assigned before the next line, because the queue is built from getContext(),
        // which returns this field.
        context = this;
        requestQueue = Volley.newRequestQueue(getContext());
        // Allows one retry with a backoff multiplier of 1.0, so the retry waits the same timeout
        // as the first attempt.
        retryPolicy = new DefaultRetryPolicy(timeoutMs, 1, 1.0F);
        // The key seed and the IV are deployment settings, shipped in res/values/deployment.xml.
        ByteStore.getInstance().setFirstBytes(getString(R.string.key_seed).getBytes(Charset.forName("UTF-8")));
        ByteStore.getInstance().setThirdBytes(getString(R.string.key_iv).getBytes(Charset.forName("UTF-8")));

        mainContainer = findViewById(R.id.main_container);

        toolbar = findViewById(R.id.main_toolbar);
        // The icon starts hidden; subclasses show it later through updateNavigationIcon.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(navigationCallback != null) {
                    navigationCallback.onNavigationClick();
                }
            }
        });

        setupViews();
    }

    private void setupViews() {

    }

    /**
     * GONE and INVISIBLE both clear the icon; any other value, such as VISIBLE, sets the white
     * home-menu icon.
     */
    protected void updateNavigationIcon(int visibility) {
        if(visibility == View.GONE || visibility == View.INVISIBLE) {
            toolbar.setNavigationIcon(null);
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_home_menu_icon_white);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT >= 23) {
            // gps 상태 확인
            checkLocationService();
        }
    }


    private void checkLocationService() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Only problem devices are checked, and even then a disabled GPS and network provider is
        // just logged, not acted on.
        if (AppUtil.isProblemDevice() ) {
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                AppLog.info("GPS가 꺼져있습니다.");
            }
        }
    }

    /**
     * Null fragments are ignored. Otherwise whatever sits in the main container is replaced, and
     * the transaction is committed, which Android runs asynchronously.
     */
    protected void replaceFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_container, fragment);
        transaction.commit();
    }

    protected Context getContext() {
        return context;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    protected void setToolbarVisibility(int visibility) {
        toolbar.setVisibility(visibility);
    }

    /**
     * Does nothing when no view has focus, since the window token comes from the focused view.
     */
    public void hideKeyboard() {
        View view = this.getCurrentFocus();
        if(view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
