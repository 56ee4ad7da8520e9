/*
 * Opens BLEAdvertiseModeActivity under Robolectric's Bluetooth shadows and reads its state and
 * message text views after taps on the icon. Each test logs in first. The cases are toggling
 * advertising on and off, a professor with no local name, a phone without Bluetooth and an expired
 * login token.
 */
package com.elvinex.attendance.ucheckplussisulmanager.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplussisulmanager.AppTest;
import com.elvinex.attendance.ucheckplussisulmanager.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import unnamed.LoginSession;

public class BLEAdvertiseModeActivityTest extends AppTest {

    /**
     * Kept as the controller rather than only the activity, so a test can drive pause, stop and
     * destroy.
     */
    private ActivityController<BLEAdvertiseModeActivity> screen;

    private String state() {
        return ((TextView) screen.get().findViewById(R.id.ble_adv_state_tv)).getText().toString();
    }

    private String message() {
        return ((TextView) screen.get().findViewById(R.id.ble_adv_msg_tv)).getText().toString();
    }

    /** Opens the advertise mode and waits for the beacon info to arrive, which arms the icon. */
    private void open() {
        screen = Robolectric.buildActivity(BLEAdvertiseModeActivity.class, new Intent(app, BLEAdvertiseModeActivity.class)).setup();
        waitFor(() -> screen.get().findViewById(R.id.ble_adv_icon_iv).hasOnClickListeners());
    }

    @Test
    public void tapsStartAndStopAdvertisingUnderTheLocalName() {
        login("KALIS", "prof1", "pass1234");
        open();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        screen.get().findViewById(R.id.ble_adv_icon_iv).performClick();
        // Starting is waited for, while stopping is asserted right after its click.
        waitFor(() -> app.getString(R.string.ptp_state_running).equals(state()));
        // The adapter is renamed to the local name expected for prof1.
        assertEquals("PTP_A1B2C3D4E5F6", adapter.getName());
        assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());

        screen.get().findViewById(R.id.ble_adv_icon_iv).performClick();
        assertEquals(app.getString(R.string.ptp_state_idle), state());
        assertEquals(0, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());

        screen.get().findViewById(R.id.ble_adv_icon_iv).performClick();
        waitFor(() -> app.getString(R.string.ptp_state_running).equals(state()));
        screen.pause().stop().destroy();
        assertEquals(0, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
    }

    @Test
    public void aProfessorWithoutALocalNameIsNotRegistered() {
        login("CAMPUS", "prof2", "pass5678");
        open();

        screen.get().findViewById(R.id.ble_adv_icon_iv).performClick();
        assertEquals(app.getString(R.string.ptp_state_failed), state());
        assertEquals(app.getString(R.string.ptp_error_not_registered), message());
    }

    @Test
    public void aPhoneWithoutBluetoothShowsTheFailure() {
        login("KALIS", "prof1", "pass1234");
        // Set before open(), so the activity sees no Bluetooth from its first start and shows the
        // failed state without any tap.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        open();

        assertEquals(app.getString(R.string.ptp_state_failed), state());
    }

    @Test
    public void anInvalidTokenSendsTheUserToSettings() {
        login("KALIS", "prof1", "pass1234");
        LoginSession.getInstance().setLoginToken("EXPIRED");
        // Built directly rather than through open(), so nothing waits for the icon; the expired
        // token must clear the session and start settings.
        Robolectric.buildActivity(BLEAdvertiseModeActivity.class, new Intent(app, BLEAdvertiseModeActivity.class)).setup();

        waitFor(() -> LoginSession.getInstance().getLoginToken() == null);
        assertEquals(ProfSettingActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(LoginSession.getInstance().getUserNo());
    }
}
