/*
 * Base class for the app's Robolectric tests, run by AppTestRunner. Before each test,
 * setUpDevice() resets the stub server, the login session, the key bytes and the Bluetooth
 * singleton. It then switches Bluetooth and GPS on, grants the location and storage permissions
 * and sets a fixed ANDROID_ID. The helpers drive the main looper while the app's requests are
 * answered on other threads. They start screens, find and press dialogs, log in through the real
 * registration screen and read the account table with the app's own helper. login(),
 * openSettings() and openLecturePage() build on each other, so a change to one flow reaches every
 * test that uses them.
 */
package com.elvinex.attendance.ucheckplussisulmanager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.viewpager.widget.ViewPager;

import com.elvinex.attendance.ucheckplussisulmanager.Activity.ProfSettingActivity;
import com.elvinex.attendance.ucheckplussisulmanager.Activity.RegistUserActivity;
import com.elvinex.attendance.ucheckplussisulmanager.VO_LectureList.AttendanceLectureItem;
import com.elvinex.attendance.ucheckplussisulmanager.VO_SwitchingList.ProfSwitchingItem;
import com.elvinex.attendance.ucheckplussisulmanager.VO_SwitchingList.SwitchingItem;
import com.elvinex.attendance.ucheckplussisulmanager.VO_UnivList.UnivItemRegistUnivListItem;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;
import unnamed.BluetoothScanner;
import unnamed.ByteStore;
import unnamed.LoginSession;
import unnamed.ProfSettingFragment;
import unnamed.UserDbHelper;

/**
 * Base of the app's tests: a fresh server stand-in, no session, Bluetooth and location on and the
 * permissions granted, as a phone that has been set up.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {

    /**
     * Set in setUpDevice(), so it is only valid inside a test.
     */
    protected Application app;

    @Before
    public void setUpDevice() throws Exception {
        // The server is reset first, so no account or token from an earlier test is still known to
        // it.
        StubServer.reset();
        LoginSession.getInstance().clear();
        // openSettings() waits for these bytes to become non-null, so they must start each test as
        // null.
        ByteStore.getInstance().setSecondBytes(null);
        // A new default adapter per test, so that the app's Bluetooth singleton holds this test's.
        Field scanner = BluetoothScanner.class.getDeclaredField("instance");
        scanner.setAccessible(true);
        scanner.set(null, null);
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager locationManager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE);
        // A fixed device id, so every test presents the same ANDROID_ID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    /**
     * Runs the main looper until the condition holds, while the app's requests reach the server
     * stand-in on their own threads.
     */
    protected static void waitFor(BooleanSupplier condition) {
        // The loop idles the looper, checks the condition, then sleeps 20 ms so background
        // requests can finish. It gives up after 20 s. A condition that is already true, such as
        // () -> true, costs exactly one idle pass.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is restored rather than swallowed, and the loop keeps going until
                // the deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not reached in 20 s");
    }

    /** Lets the given time pass on the main looper. */
    protected static void advance(long millis) {
        // Moves the looper clock forward by millis, running every task that falls due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static AlertDialog dialog() {
        // Robolectric's latest dialog, which may be null or already dismissed; dialogTitled()
        // guards both cases.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for a showing dialog with this title and returns it. */
    protected static AlertDialog dialogTitled(String title) {
        // String.valueOf turns a null title into "null", so a dialog without a title never
        // matches.
        waitFor(() -> dialog() != null && dialog().isShowing() && title.equals(String.valueOf(shadowOf(dialog()).getTitle())));
        return dialog();
    }

    /** Presses a dialog's button and runs what it posts. */
    protected static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles once after the click so that anything the button posts, such as a started screen,
        // has already run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Intent nextStarted() {
        // Takes the oldest started intent off the queue, or returns null when none is left, so
        // each call consumes one intent.
        return shadowOf(app).getNextStartedActivity();
    }

    protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() carries the activity through create, start and resume until it is visible, so
        // its views can be used at once.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Logs in on the registration screen, as the professor of the given customer, and confirms
     * the success dialog. A customer other than the seeded one is stored first.
     */
    protected void login(String customerCode, String id, String password) {
        // Only "CAMPUS" is written into user_univ_list before the screen opens, so the spinner can
        // offer it. Every other code is expected to be seeded already.
        if ("CAMPUS".equals(customerCode)) {
            UnivItemRegistUnivListItem campus = new UnivItemRegistUnivListItem();
            campus.univCode = "CAMPUS";
            campus.name = "예시캠퍼스";
            campus.engName = "Example Campus";
            campus.serverUrl = "https://campus.example/sac";
            campus.homeUrl = "https://campus.example/%ED%99%88";
            UserDbHelper helper = new UserDbHelper(app, "user_univ_list", null, 1);
            helper.insertUnivItem(helper.getWritableDatabase(), campus);
            helper.close();
        }
        RegistUserActivity regist = start(RegistUserActivity.class, new Intent(app, RegistUserActivity.class));
        Spinner customers = regist.findViewById(R.id.univ_select_spinner);
        // Every matching position is selected in turn, so the last match wins. If nothing matches,
        // the default selection is left in place.
        for (int i = 0; i < customers.getCount(); i++) {
            if (customerCode.equals(((UnivItemRegistUnivListItem) customers.getItemAtPosition(i)).univCode)) {
                customers.setSelection(i);
            }
        }
        // Runs the spinner's selection callback before the fields are filled and the button is
        // pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) regist.findViewById(R.id.id_input_et)).setText(id);
        ((EditText) regist.findViewById(R.id.password_input_et)).setText(password);
        regist.findViewById(R.id.login_btn).performClick();
        press(dialogTitled(app.getString(R.string.success)), AlertDialog.BUTTON_POSITIVE);
        // Drains the queue of started intents, so a test's first nextStarted() sees only what
        // happens after login.
        while (nextStarted() != null) {
            // the screens the login opened are not run here
        }
    }

    /**
     * Opens the settings screen and runs its start chain up to the point where the settings and
     * key have come from the server.
     */
    protected ProfSettingActivity openSettings(Intent intent) {
        ProfSettingActivity settings = start(ProfSettingActivity.class, intent);
        // 500 ms of looper time lets the start chain post its requests. The wait then holds until
        // the server's key bytes arrive.
        advance(500);
        waitFor(() -> ByteStore.getInstance().getSecondBytes() != null);
        return settings;
    }

    /**
     * Logs in as prof1 and opens the lecture page, the second settings page, which shows once
     * ProfSettingFragment.showMenu() runs. Returns the page's list with today's lectures in it.
     */
    protected ListView openLecturePage() {
        // Each step waits on the one before it: login, settings with the key, the menu, then page
        // 1 of the pager.
        login("KALIS", "prof1", "pass1234");
        ProfSettingActivity settings = openSettings(new Intent(app, ProfSettingActivity.class));
        ((ProfSettingFragment) settings.getSupportFragmentManager().findFragmentById(R.id.main_container)).showMenu();
        ((ViewPager) settings.findViewById(R.id.setting_viewpager)).setCurrentItem(1);
        // The list is ready only when it exists and holds the three lectures the stub server gives
        // prof1.
        waitFor(() -> settings.findViewById(R.id.attendance_check_list) != null
                && ((ListView) settings.findViewById(R.id.attendance_check_list)).getCount() == 3);
        ListView lectures = settings.findViewById(R.id.attendance_check_list);
        // Lets 100 ms of looper time pass before the rows are returned.
        advance(100);
        return lectures;
    }

    /** The lecture list's row showing the given lecture. */
    protected static View lectureRow(ListView lectures, int lectureNo) {
        // Only rows on screen are searched; a child's adapter position is the first visible
        // position plus its child index. A lecture scrolled out of view returns null.
        for (int i = 0; i < lectures.getChildCount(); i++) {
            if (((AttendanceLectureItem) lectures.getItemAtPosition(lectures.getFirstVisiblePosition() + i)).lectureNo == lectureNo) {
                return lectures.getChildAt(i);
            }
        }
        return null;
    }

    /** The rows of user_token_list, read with the app's own helper. */
    protected ArrayList<SwitchingItem> accounts() {
        // A new helper on user_token_list is opened and closed per call, so each read sees what
        // the app has committed by then.
        UserDbHelper helper = new UserDbHelper(app, "user_token_list", null, 1);
        SQLiteDatabase db = helper.getReadableDatabase();
        ArrayList<SwitchingItem> rows = helper.getSwitchingItems(db, app);
        helper.close();
        return rows;
    }

    protected static ProfSwitchingItem account(ArrayList<SwitchingItem> rows, String userNo) {
        for (SwitchingItem row : rows) {
            // Every row is cast to ProfSwitchingItem; the first row with the given userNo is
            // returned, or null if none has it.
            if (userNo.equals(((ProfSwitchingItem) row).userNo)) {
                return (ProfSwitchingItem) row;
            }
        }
        return null;
    }
}
