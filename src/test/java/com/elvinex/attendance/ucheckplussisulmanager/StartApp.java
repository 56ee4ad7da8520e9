/*
 * Sets up a Robolectric device with Bluetooth and GPS on, location and storage permissions granted
 * and a fixed ANDROID_ID, then walks the chain of started activities from IntroActivity. Each step
 * lets the main looper and background work settle, takes the next started intent and builds that
 * activity from it, until nothing is started or ten steps have passed. The optional login runs
 * once, on a RegistUserActivity that starts nothing by itself, and the next step picks up whatever
 * it leads to. print and texts then dump the reached screen.
 */
package com.elvinex.attendance.ucheckplussisulmanager;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elvinex.attendance.ucheckplussisulmanager.Activity.IntroActivity;
import com.elvinex.attendance.ucheckplussisulmanager.Activity.RegistUserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.BluetoothScanner;

/**
 * Starts the app as a phone would, against the server stand-in that is already running, follows
 * the screens it opens and prints the one it reaches: mvn -q test -Pstart. With -Dstart.id and
 * -Dstart.password it logs in on the registration screen when it gets there.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Device state is set before the first activity is built, because setup() runs its create,
        // start and resume at once and anything read there sees only what exists by then.
        shadowOf(BluetoothScanner.getInstance().getAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE);
        // A fixed ANDROID_ID gives the same device id on every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");

        Activity screen = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // With no start.id the flag starts true and the login branch never runs; otherwise it runs
        // at most once.
        boolean loggedIn = System.getProperty("start.id") == null;
        // Ten steps at most, so activities that keep starting each other cannot loop forever.
        for (int step = 0; step < 10; step++) {
            settle();
            // Robolectric removes the intent it returns here, so each started activity is followed
            // only once.
            Intent next = shadowOf(app).getNextStartedActivity();
            // Login is tried only when this screen started nothing on its own, so a registration
            // screen that moves on by itself is left alone.
            if (next == null && !loggedIn && screen instanceof RegistUserActivity) {
                loggedIn = true;
                ((EditText) screen.findViewById(R.id.id_input_et)).setText(System.getProperty("start.id"));
                ((EditText) screen.findViewById(R.id.password_input_et)).setText(System.getProperty("start.password", ""));
                screen.findViewById(R.id.login_btn).performClick();
                // Waits for the login answer, then accepts a showing alert by its positive button;
                // continue lets the next step pick up any activity started by either.
                settle();
                Dialog done = ShadowDialog.getLatestDialog();
                if (done instanceof AlertDialog && done.isShowing()) {
                    ((AlertDialog) done).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                }
                continue;
            }
            // No started intent, or one that names an action but no component, ends the walk on
            // the current screen.
            if (next == null || next.getComponent() == null) {
                break;
            }
            // The activity is built with the intent itself so its extras reach it; a class that is
            // not an Activity makes asSubclass throw ClassCastException.
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        settle();
        print(screen);
    }

    /** Lets the screen and its requests finish, a few seconds at most. */
    private static void settle() throws InterruptedException {
        // Forty rounds of idling the main looper with 50 ms sleeps give other threads about two
        // seconds to finish and post their results back.
        for (int i = 0; i < 40; i++) {
            // idle runs what is already posted; the sleep gives background threads time to post
            // more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void print(Activity screen) {
        StringBuilder out = new StringBuilder("\n=== screen: ").append(screen.getClass().getSimpleName()).append('\n');
        // AppCompat screens show the support action bar's title, so it wins over the window title
        // when that bar exists.
        CharSequence title = screen instanceof AppCompatActivity && ((AppCompatActivity) screen).getSupportActionBar() != null
                ? ((AppCompatActivity) screen).getSupportActionBar().getTitle() : screen.getTitle();
        out.append("title: ").append(title).append('\n');
        out.append("texts:\n");
        texts(screen.getWindow().getDecorView(), out);
        // Only the latest dialog is listed, and only while showing, so one dismissed after login
        // is left out.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        // With no toast shown, getTextOfLatestToast gives null, which StringBuilder appends as the
        // text null.
        out.append("last toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        System.out.println(out);
    }

    private static void texts(View view, StringBuilder out) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // EditText and Button extend TextView, so filled inputs are listed too and buttons are set
        // in brackets; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(view instanceof Button ? "  [" : "  ").append(((TextView) view).getText()).append(view instanceof Button ? "]\n" : "\n");
        }
        if (view instanceof ViewGroup) {
            // Children are walked depth first, so texts print in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
