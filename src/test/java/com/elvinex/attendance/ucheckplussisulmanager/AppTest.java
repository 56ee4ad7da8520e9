package com.elvinex.attendance.ucheckplussisulmanager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;
import unnamed.BluetoothScanner;
import unnamed.LoginSession;

/**
 * Base of the app's tests: a fresh server stand-in, no session, Bluetooth and location on and the
 * permissions granted, as a phone that has been set up.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {

    protected Application app;

    @Before
    public void setUpDevice() {
        StubServer.reset();
        LoginSession.getInstance().clear();
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothScanner.getInstance().getAdapter()).setEnabled(true);
        LocationManager locationManager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    /**
     * Presses a dialog's button and runs what it posts.
     */
    protected static void press(android.app.AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, while the app's requests reach the server
     * stand-in on their own threads.
     */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not reached in 20 s");
    }
}
