/*
 * Checks the attendance check dialog that a lecture row's attend or leave button opens on the page
 * AppTest's helpers load. A BLE scan is answered by handing a result straight to every registered
 * scan callback, a classic scan by broadcasting ACTION_FOUND, and each test then waits until the
 * dialog, the lecture items or the activity show the outcome. The cases are a recorded attendance,
 * an invalid token, a leave, refusals the dialog makes by itself, and an offline save whose
 * encrypted log entry is read back and decrypted.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplussisulmanager.Activity.ProfSettingActivity;
import com.elvinex.attendance.ucheckplussisulmanager.AppTest;
import com.elvinex.attendance.ucheckplussisulmanager.R;
import com.elvinex.attendance.ucheckplussisulmanager.VO_LectureList.AttendanceLectureItem;
import com.google.common.io.BaseEncoding;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;

public class AttendanceCheckDialogTest extends AppTest {

    private static String text(AttendanceCheckDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * The name is set through the shadow because BluetoothDevice has no public setter for it.
     */
    private static BluetoothDevice beacon(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** Presses a lecture's attend (1) or leave (3) button and returns the dialog it opens. */
    private static AttendanceCheckDialog check(ListView lectures, int lectureNo, int button) {
        // Only 1 picks the attend button; any other value, not just 3, picks the leave button.
        lectureRow(lectures, lectureNo).findViewById(button == 1 ? R.id.attendance_first_btn_ll : R.id.attendance_end_btn_ll).performClick();
        // Gives null when the click showed no dialog, and throws ClassCastException when it showed
        // another kind.
        return (AttendanceCheckDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The lecture's beacon answers the BLE scan under its local name. (Robolectric's scanner
     * hands a result only to scans with a matching filter; the app scans with none, as a phone
     * reports every advertiser then.)
     */
    private void beaconAnswers() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The result is sent only once a scan callback is registered; sent earlier, it would reach
        // no one.
        waitFor(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // A null scan record, an rssi of -60 and a timestamp of 0; only the device's address and
        // name carry the beacon.
        ScanResult result = new ScanResult(beacon("A1:B2:C3:D4:E5:F6", "PTP_A1B2C3D4E5F6"), null, -60, 0);
        // Every registered callback gets the result, so it does not matter which one belongs to
        // the dialog.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    @Test
    public void theBeaconIsFoundAndTheAttendanceShownPerClass() {
        // The BLE tests declare this feature; the leave test below does not and is answered
        // through classic discovery instead.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ListView lectures = openLecturePage();
        AttendanceCheckDialog dialog = check(lectures, 101, 1);
        beaconAnswers();

        waitFor(() -> dialog.findViewById(R.id.attendance_check_dialog_result_ll).getVisibility() == View.VISIBLE);
        // The expected state text is AppUtil's label for result 1 followed by the attend button's
        // caption in parentheses.
        assertEquals(AppUtil.getResultLabel(app, 1) + " (" + app.getString(R.string.attendant_first_btn) + ")",
                text(dialog, R.id.attendance_check_dialog_result_state_tv));
        // The message must have exactly four lines, 4 - 2 giving the 2 checked here; split drops
        // trailing empty strings, so a final newline adds no line.
        assertEquals(2, text(dialog, R.id.attendance_check_dialog_auto_attend_message_tv).split("\n").length - 2);
        // Position 1 holds lecture 101, since the list is sorted by start time as
        // ProfAttendListFragmentTest checks.
        assertEquals("1", ((AttendanceLectureItem) lectures.getItemAtPosition(1)).attendState);
    }

    @Test
    public void anInvalidTokenAtTheCheckClosesTheScreenForSettings() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ListView lectures = openLecturePage();
        // The token is replaced only after the page has loaded, so just the check's own request
        // meets it.
        LoginSession.getInstance().setLoginToken("EXPIRED");
        check(lectures, 101, 1);
        beaconAnswers();

        waitFor(() -> ((Activity) lectures.getContext()).isFinishing());
        assertEquals(ProfSettingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void leavingWithAClassicBeaconIsRecorded() {
        // No BLE feature is declared here, so the dialog is expected to start classic discovery.
        ListView lectures = openLecturePage();
        AttendanceCheckDialog dialog = check(lectures, 102, 3);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The device is announced only once discovery is running, so whatever listens for it is in
        // place by then.
        waitFor(adapter::isDiscovering);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, beacon("0A:1B:2C:3D:4E:5F", "ROOM205")));

        // Lecture 102 sorts first, at position 0, and its leaveState turns "1" once the leave is
        // recorded.
        waitFor(() -> "1".equals(((AttendanceLectureItem) lectures.getItemAtPosition(0)).leaveState));
        assertEquals(AppUtil.getResultLabel(app, 1) + " (" + app.getString(R.string.attendant_end_btn) + ")",
                text(dialog, R.id.attendance_check_dialog_result_state_tv));
    }

    @Test
    public void theDialogRefusesWhatTheLectureDoesNotAllow() {
        ListView lectures = openLecturePage();
        // The refusal is read right after the click with no wait, so it is shown without any scan
        // or server answer.
        String outsideWindow = text(check(lectures, 103, 1), R.id.attendance_check_dialog_result_state_tv);
        assertTrue(outsideWindow.startsWith(app.getString(R.string.error_not_in_lecture_time_range_tag)));

        String noLeave = text(check(lectures, 103, 3), R.id.attendance_check_dialog_result_state_tv);
        assertTrue(noLeave.startsWith(app.getString(R.string.cannot_leave_attendance_state_tag)));

        ((AttendanceLectureItem) lectures.getItemAtPosition(1)).useFlag = "N";
        // With lecture 101's useFlag set to "N" just above, even its attend is refused as not open
        // to electronic attendance.
        String notAvailable = text(check(lectures, 101, 1), R.id.attendance_check_dialog_result_state_tv);
        assertTrue(notAvailable.startsWith(app.getString(R.string.error_unable_to_try_electric_attendance)));
    }

    @Test
    public void anUnreachableServerLetsTheAttendanceBeSavedEncryptedForLater() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ListView lectures = openLecturePage();
        // The session is pointed at a host under the reserved .example domain, which does not
        // resolve, after the page has loaded.
        LoginSession.getInstance().setCustomerUrl("http://down.example/sac");
        check(lectures, 101, 1);
        beaconAnswers();

        // The save offer is found by its title and must contain the expected Korean text; its
        // positive button stores the record.
        AlertDialog save = dialogTitled(app.getString(R.string.dialog_tag));
        assertTrue(shadowOf(save).getMessage().toString().contains("자료구조"));
        press(save, AlertDialog.BUTTON_POSITIVE);

        // The log database is opened by its file name and version 1, and the first stored value is
        // taken as the saved record.
        LogDatabaseHelper helper = new LogDatabaseHelper(app, "log.sqlite", null, 1);
        String stored = helper.readLogs(helper.getReadableDatabase()).valueAt(0);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // The stored value is base64-decoded, then decrypted with the key AesCipher.sha256Key
        // derives and the app's key_iv string as IV.
        assertTrue(AesCipher.decrypt(AesCipher.sha256Key("Kq3Zp8Vw1Ns6Ty4M"), app.getString(R.string.key_iv),
                BaseEncoding.base64().decode(stored), plain));
        // The plain bytes are a Java-serialized AttendRecord.
        AttendRecord record = (AttendRecord) new ObjectInputStream(new ByteArrayInputStream(plain.toByteArray())).readObject();
        assertEquals(101, record.lectureNo);
        // 14 characters is the length of a yyyyMMddHHmmss stamp, the form Api parses err_date in
        // on a resend.
        assertEquals(14, record.errDate.length());
    }
}
