/*
 * Opens ProfSettingActivity with AppTest helpers and checks where its start and its buttons lead:
 * restoring the session with auto login, upgrade and notice dialogs, resending failed attendance
 * rows, exiting with back, the home icon and removing all user data. restart reopens the activity
 * with earlier dialogs forgotten, so a test can compare what a second start shows after notices
 * were confirmed. Failed attendance rows are written straight into log.sqlite, serialized,
 * AES-encrypted and Base64-encoded, before the activity opens.
 */
package com.elvinex.attendance.ucheckplussisulmanager.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.elvinex.attendance.ucheckplussisulmanager.AppTest;
import com.elvinex.attendance.ucheckplussisulmanager.R;
import com.google.common.io.BaseEncoding;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import stubserver.StubServer;

import unnamed.AesCipher;
import unnamed.AttendRecord;
import unnamed.ByteStore;
import unnamed.LogDatabaseHelper;
import unnamed.LoginSession;
import unnamed.UserDataStore;

public class ProfSettingActivityTest extends AppTest {

    /**
     * AUTO_LOGIN true makes the start log in as well, which the first test relies on to reach the
     * web session.
     */
    private Intent settings(boolean autoLogin) {
        return new Intent(app, ProfSettingActivity.class).putExtra("AUTO_LOGIN", autoLogin);
    }

    @Test
    public void theStartChainShowsNoticesRestoresTheSessionAndLogsIntoTheWebSession() {
        login("KALIS", "prof1", "pass1234");
        String token = UserDataStore.getInstance(app).getToken();
        LoginSession.getInstance().clear();
        openSettings(settings(true));

        AlertDialog notice = dialogTitled("시스템 점검 안내");
        assertEquals(SitinWebViewActivity.class.getName(), nextStarted().getComponent().getClassName());
        LoginSession session = LoginSession.getInstance();
        assertEquals(token, session.getLoginToken());
        assertEquals("https://portal.example/sac", session.getCustomerUrl());
        assertEquals("P1001", session.getUserNo());
        assertEquals("예시기관", account(accounts(), "P1001").customerName);

        press(notice, AlertDialog.BUTTON_POSITIVE);
        restart();
        assertFalse(dialog().isShowing());
    }

    private void restart() {
        // Forgets the dialogs shown so far, so that dialog() and dialogTitled after the new start
        // see only its own dialogs.
        ShadowAlertDialog.reset();
        ByteStore.getInstance().setSecondBytes(null);
        openSettings(settings(false));
    }

    @Test
    public void aHiddenNoticeHidesOnlyItsOwnNumber() throws Exception {
        // the stand-in's ended notice 2 becomes a current notice 12, shown after notice 1
        Path data = Files.createTempFile("stub-data", ".json");
        // Both text replacements must match the data file exactly, spacing included, or the test
        // runs on unchanged data.
        Files.write(data, new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8)
                .replace("\"global_notify_no\": 2,", "\"global_notify_no\": 12,")
                .replace("20191231235959", "20991231235959").getBytes(StandardCharsets.UTF_8));
        // The property points the server at the copy, and StubServer.reset comes after it so the
        // reset sees the copy.
        System.setProperty("stub.data", data.toString());
        try {
            StubServer.reset();
            login("KALIS", "prof1", "pass1234");
            openSettings(settings(false));
            // The first start shows notice 12 under this title. After it is confirmed, notice 1
            // still appears, and only once both are confirmed does a start show nothing.
            press(dialogTitled("지난 공지"), AlertDialog.BUTTON_POSITIVE);

            restart();
            press(dialogTitled("시스템 점검 안내"), AlertDialog.BUTTON_POSITIVE);
            restart();
            assertFalse(dialog().isShowing());
        } finally {
            // Removing the property and the temp file, even when the test fails, keeps later tests
            // from reading this copy.
            System.clearProperty("stub.data");
            Files.delete(data);
        }
    }

    @Test
    public void belowTheEssentialVersionOnlyTheStoreOrExitRemain() {
        login("KALIS", "prof1", "pass1234");
        // Version code 4 is below the essential version in the test data, so the dialog cannot be
        // cancelled. Its only way forward is the store link, after which settings finishes.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 4;
        ProfSettingActivity activity = openSettings(settings(true));

        AlertDialog essential = dialogTitled(app.getString(R.string.version_upgrade_dialog_essential_title));
        assertFalse(shadowOf(essential).isCancelable());
        press(essential, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + app.getPackageName(), nextStarted().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aNewerVersionCanBeSkipped() {
        login("KALIS", "prof1", "pass1234");
        // With code 6 the plain upgrade dialog appears; declining it lets the chain go on to the
        // notice.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 6;
        openSettings(settings(false));

        press(dialogTitled(app.getString(R.string.version_upgrade_dialog_title)), AlertDialog.BUTTON_NEGATIVE);
        dialogTitled("시스템 점검 안내");
    }

    @Test
    public void anUnreachableServerOffersRetryAndClose() {
        login("KALIS", "prof1", "pass1234");
        // The customer URL points to a host that cannot be reached, so the first request fails.
        UserDataStore.getInstance(app).setCustomerUrl("http://down.example/sac");
        ProfSettingActivity activity = start(ProfSettingActivity.class, settings(false));
        // The activity is created without openSettings, and half a second of clock lets the
        // request fail and the error dialog appear.
        advance(500);

        AlertDialog error = dialogTitled(app.getString(R.string.dialog_tag));
        assertEquals(app.getString(R.string.network_error), shadowOf(error).getMessage());
        press(error, AlertDialog.BUTTON_POSITIVE);
        // Retrying brings up a different dialog, whose neutral button closes settings.
        waitFor(() -> dialog() != error && dialog().isShowing());
        press(dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        login("KALIS", "prof1", "pass1234");
        ProfSettingActivity activity = start(ProfSettingActivity.class, settings(false));

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(app.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
        advance(2100);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theHomeIconAsksAndOpensTheWebSession() {
        login("KALIS", "prof1", "pass1234");
        ProfSettingActivity activity = start(ProfSettingActivity.class, settings(false));
        ViewGroup toolbar = activity.findViewById(R.id.main_toolbar);
        // The home icon is taken to be the toolbar's ImageButton, so every ImageButton child is
        // clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }

        AlertDialog ask = dialogTitled(app.getString(R.string.dialog_tag));
        assertEquals(app.getString(R.string.move_to_home), shadowOf(ask).getMessage());
        press(ask, AlertDialog.BUTTON_POSITIVE);
        assertEquals(SitinWebViewActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Stores a failed check of lecture 101, encrypted as the attendance dialog does. */
    private LogDatabaseHelper storeFailedAttendance(String checkType) throws Exception {
        AttendRecord record = new AttendRecord();
        record.lectureNo = 101;
        record.classNo = 1;
        record.lectureWeek = 4;
        record.checkType = checkType;
        record.roomCode = "R301";
        // The failure time is the current time, in the yyyyMMddHHmmss form.
        record.errDate = new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream objects = new ObjectOutputStream(bytes);
        objects.writeObject(record);
        objects.close();
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        // The key is the SHA-256 of a fixed string and the IV comes from the key_iv resource, so
        // the app must use the same pair to read the row back.
        AesCipher.encrypt(AesCipher.sha256Key("Kq3Zp8Vw1Ns6Ty4M"), app.getString(R.string.key_iv), bytes.toByteArray(), encrypted);
        LogDatabaseHelper helper = new LogDatabaseHelper(app, "log.sqlite", null, 1);
        // The row holds the Base64 text of the encrypted bytes; the helper is returned so the test
        // can count rows later.
        helper.insertLog(helper.getWritableDatabase(), BaseEncoding.base64().encode(encrypted.toByteArray()));
        return helper;
    }

    private int storedLogs(LogDatabaseHelper helper) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // Counts rows by reading them all, so an empty table gives 0.
        return helper.readLogs(db).size();
    }

    @Test
    public void storedFailedChecksAreSentAgainAndDeletedWithNoProgressLeft() throws Exception {
        login("KALIS", "prof1", "pass1234");
        // Check types 1 and 2 are stored, and the server dump must then show both the attend and
        // the leave state set to 1.
        LogDatabaseHelper logs = storeFailedAttendance("1");
        storeFailedAttendance("2");
        openSettings(settings(false));

        press(dialogTitled(app.getString(R.string.notification)), AlertDialog.BUTTON_POSITIVE);
        // Sending is asynchronous, so the test waits until every row is deleted.
        waitFor(() -> storedLogs(logs) == 0);
        String server = StubServer.dump();
        assertTrue(server.contains("\"state_cd_attend\":\"1\"") && server.contains("\"state_cd_leave\":\"1\""));
        assertEquals(app.getString(R.string.log_send_task_success), ShadowToast.getTextOfLatestToast());
        // No progress dialog may still be showing once sending has ended.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        }
    }

    @Test
    public void removingStoredAttendanceAsksFirst() throws Exception {
        login("KALIS", "prof1", "pass1234");
        LogDatabaseHelper logs = storeFailedAttendance("1");
        openSettings(settings(false));

        // Declining the resend deletes nothing. Instead a second dialog asks, and only its
        // positive answer removes the row.
        press(dialogTitled(app.getString(R.string.notification)), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, storedLogs(logs));
        press(dialogTitled(app.getString(R.string.dialog_tag)), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, storedLogs(logs));
        assertEquals(app.getString(R.string.log_send_task_failed_removed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removingAllUserDataClearsPreferencesAndTablesThenRestarts() {
        login("KALIS", "prof1", "pass1234");
        ProfSettingActivity activity = start(ProfSettingActivity.class, settings(false));
        // The floating button starts data removal behind a warning dialog.
        activity.findViewById(R.id.write_floating_btn).performClick();

        AlertDialog warning = dialogTitled(app.getString(R.string.dialog_tag));
        assertEquals(app.getString(R.string.remove_all_user_data_warning), shadowOf(warning).getMessage());
        press(warning, AlertDialog.BUTTON_POSITIVE);
        // Confirming clears the stored token and every account, then restarts from the intro and
        // finishes settings.
        assertNull(UserDataStore.getInstance(app).getToken());
        assertEquals(0, accounts().size());
        assertEquals(IntroActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
