/*
 * Starts IntroActivity under Robolectric with one start-up condition changed per test and checks
 * where it goes. When Bluetooth, location and permissions are in order, it goes to settings with
 * auto login. Otherwise it shows a dialog or an explanation panel, whose answers open system
 * settings or close the activity.
 */
package com.elvinex.attendance.ucheckplussisulmanager.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;

import com.elvinex.attendance.ucheckplussisulmanager.AppTest;
import com.elvinex.attendance.ucheckplussisulmanager.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import unnamed.SettingStore;

public class IntroActivityTest extends AppTest {

    private IntroActivity startIntro() {
        return start(IntroActivity.class, new Intent(app, IntroActivity.class));
    }

    @Test
    public void bluetoothOnAndPermissionsGrantedOpenSettingsWithAutoLogin() {
        IntroActivity intro = startIntro();

        Intent next = nextStarted();
        assertEquals(ProfSettingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("AUTO_LOGIN", false));
        assertTrue(intro.isFinishing());
        assertTrue(SettingStore.getInstance(app).getLastBluetoothState());
    }

    @Test
    public void bluetoothThatCannotBeTurnedOnClosesTheAppAfterTheFailureDialog() {
        // Bluetooth is unsupported, so it cannot be turned on; the failure dialog is shown and its
        // positive button closes the intro.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        IntroActivity intro = startIntro();

        AlertDialog failure = dialogTitled(app.getString(R.string.dialog_tag));
        assertEquals(app.getString(R.string.bluetooth_init_failed), shadowOf(failure).getMessage());
        press(failure, AlertDialog.BUTTON_POSITIVE);
        assertTrue(intro.isFinishing());
    }

    @Test
    public void locationOffShowsTheGpsDialog() {
        LocationManager locations = (LocationManager) app.getSystemService(LocationManager.class);
        // Both the GPS and the network provider are disabled, so that no location source is on.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        IntroActivity intro = startIntro();

        AlertDialog gps = dialogTitled(app.getString(R.string.dialog_tag));
        assertEquals(app.getString(R.string.turnoff_gps_feature), shadowOf(gps).getMessage());
        // The same dialog is pressed twice: neutral opens the system location settings, then
        // negative closes the intro.
        press(gps, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
        press(gps, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(intro.isFinishing());
    }

    @Test
    public void missingPermissionsAreExplainedAskedForAndTheirRefusalCloses() {
        // Denying fine location makes the intro show its permission explanation panel instead of
        // moving on.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        IntroActivity intro = startIntro();

        assertEquals(View.VISIBLE, intro.findViewById(R.id.runtime_permission_introduce_ll).getVisibility());
        intro.findViewById(R.id.runtime_permission_introduce_btn).performClick();
        String[] asked = shadowOf(intro).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);

        // The result is delivered by hand with the first requested permission denied; that one
        // refusal is enough for the reject toast and for finishing.
        intro.onRequestPermissionsResult(181818, asked, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(app.getString(R.string.reject_permission_error), ShadowToast.getTextOfLatestToast());
        assertTrue(intro.isFinishing());
    }
}
