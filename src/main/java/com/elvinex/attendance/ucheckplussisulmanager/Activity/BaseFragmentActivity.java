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

import com.elvinex.attendance.ucheckplussisulmanager.R;

import unnamed.AppLog;
import unnamed.AppUtil;
import unnamed.he;
import unnamed.hm;
import unnamed.me;
import unnamed.mo;
import unnamed.mr;
import unnamed.nk;

/**
 * Base screen that sets up the toolbar and main_container. Subclasses call super.onCreate first,
 * then fill main_container through replaceFragment.
 */
public class BaseFragmentActivity extends AppCompatActivity {
    protected mo requestQueue;
    protected mr retryPolicy;
    /**
     * 10 * 1000 = 10000, passed as the first argument to me below.
     */
    protected final int timeoutMs = 10 * 1000;
    protected FrameLayout mainContainer;

    private Toolbar toolbar;
    private Context context;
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

        context = this;
        // getContext() returns the field assigned on the line above, so this call must stay after
        // it.
        requestQueue = nk.a(getContext());
        retryPolicy = new me(timeoutMs, 1, 1.0F);

        mainContainer = findViewById(R.id.main_container);

        toolbar = findViewById(R.id.main_toolbar);
        // Starts with no navigation icon. Subclasses show it through updateNavigationIcon.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing until a subclass registers a callback.
                if(navigationCallback != null) {
                    navigationCallback.onNavigationClick();
                }
            }
        });

        setupViews();
    }

    private void setupViews() {

    }

    protected void updateNavigationIcon(int visibility) {
        // Any value other than GONE or INVISIBLE, including VISIBLE, shows the icon.
        if(visibility == View.GONE || visibility == View.INVISIBLE) {
            toolbar.setNavigationIcon(null);
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_home_menu_icon_white);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The location check runs only on API 23 and above, on every resume.
        if (Build.VERSION.SDK_INT >= 23) {
            // gps 상태 확인
            checkLocationService();
        }
    }


    private void checkLocationService() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // On these devices, having both GPS and network providers off only writes a log entry.
        if (AppUtil.isProblemDevice() ) {
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                AppLog.info("GPS가 꺼져있습니다.");
            }
        }
    }

    protected void replaceFragment(he fragment) {
        // A null fragment is ignored without error.
        if (fragment == null) {
            return;
        }

        hm transaction = j().a();
        transaction.a(R.id.main_container, fragment);
        transaction.c();
    }

    protected Context getContext() {
        return context;
    }

    public mo getRequestQueue() {
        return requestQueue;
    }

    public mr getRetryPolicy() {
        return retryPolicy;
    }

    protected void setToolbarVisibility(int visibility) {
        toolbar.setVisibility(visibility);
    }

    public void hideKeyboard() {
        View view = this.getCurrentFocus();
        // Does nothing when no view has focus, because the window token comes from the focused
        // view.
        if(view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
