/*
 * Runs one attendance or leave check for a lecture inside a dialog and shows its outcome. The
 * constructor calls setupDialog, which checks the lecture's flags, leave permission and time
 * window. It then either sends the request at once, when the session allows attending at all
 * times, or picks a Bluetooth scan type and address lists, scans in BluetoothScanTask and routes
 * the scan code through resultHandler. requestAttendance posts an encrypted memo to the session's
 * customer URL; on a transport error it asks a time server for the current time and offers to
 * store an encrypted failure record in a local SQLite log. Only showResult notifies the listener;
 * outcomes shown through showResultMessage, including scan, eligibility, time-window and network
 * failures, never reach it.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.common.io.BaseEncoding;
import com.elvinex.attendance.ucheckplussisulmanager.Activity.ProfSettingActivity;
import com.elvinex.attendance.ucheckplussisulmanager.R;
import com.elvinex.attendance.ucheckplussisulmanager.VO_LectureList.AttendanceLectureItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;
import java.security.Key;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttendanceCheckDialog extends BaseDialog {
    /**
     * Set by initTerminalMode from the terminal mode and the device's supported scan type.
     * registerScanReceiver and dismiss read it, so it stays null until initTerminalMode has run.
     */
    private BluetoothScanner.ScanType bluetoothType;
    /**
     * Filled on the main thread by initTerminalMode and handed to bluetoothScanner.scanForDevices
     * on the AsyncTask thread, hence the synchronized wrapper. bleAddresses comes from macAddr01;
     * normalAddresses comes from macAddr02 or macAddr03, split on semicolons.
     */
    private List<String> bleAddresses = Collections.synchronizedList(new ArrayList<String>());
    private List<String> normalAddresses = Collections.synchronizedList(new ArrayList<String>());

    private int checkMode;                              // 체크 모드, 3 : 퇴실체크
    private AttendanceLectureItem lectureItem;          // 체크하려는 강좌 정보
    private LinearLayout processLayout;                 // 체크 하는 도중 보여지는 레이아웃
    private TextView timeText;                          // 결과값으로 보여지는 시간
    private LinearLayout resultLayout;                  // 출석 결과 레이아웃
    private ImageView resultImage;                      // 출석 결과 및 로딩 이미지
    private TextView autoAttendText;                    // 알아서 체크시 강좌 수업별 출석 결과
    private Button closeButton;                         // 닫기 버튼
    private TextView titleText;                         // 다이얼로그 타이틀
    private TextView lectureNameText;                   // 강좌 명
    private TextView stateText;                         // 체크 결과
    private TextView messageText;                       // 추가 메시지
    private String lectureName;                         // 다이얼로그 타이틀로 보여지는 이름
    /**
     * Replaced by the constructor argument. It is sent as check_type with the attendance request
     * and stored in the local failure record.
     */
    private String checkType = "1";                     // 서버로 보내는 체크 타입
    /**
     * Built in the constructor from user number, Android ID, lecture number and class number
     * joined without separators; requestAttendance encrypts it into the memo parameter.
     */
    private String memoSource;                          // 암호화시킬 데이터
    /**
     * Process-wide instance from getInstance; the constructor also turns Bluetooth on through it.
     */
    private BluetoothScanner bluetoothScanner;
    private BluetoothScanner.ScanListener scanReceiver; // 비콘 검색 리스너

    /**
     * 출석 결과 리스너
     */
    public interface AttendanceListener {
        /**
         * Called only from showResult, after a server reply with result 1. lno, cno and classWeek
         * come from the lecture item, mode is checkMode and result is the server's attend_type.
         */
        void onAttendanceChecked(int lno, int mode, int result, int cno, int classWeek);
        /**
         * Receives the same attend_type and a text made of the lecture name, the result label and
         * the translated error message joined together.
         */
        void onResultMessage(int result, String message);
    }

    /**
     * Stays null until setListener is called; showResult skips both callbacks while it is null.
     */
    private AttendanceListener listener;

    /**
     * 비콘 검색 결과 핸들러
     */
    @SuppressLint("HandlerLeak")
    final Handler resultHandler = new Handler() {
        // The no-argument Handler constructor binds to the looper of the thread that builds the
        // dialog. Both BluetoothScanTask and startCheck post to it, so every view update below
        // runs on that thread.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.what is the raw integer returned by bluetoothScanner.scanForDevices, posted from
            // BluetoothScanTask, so these cases must match its result codes. 4 is posted by
            // startCheck on failure, to close the dialog.
            switch(msg.what) {
                // A beacon was found: the request goes out with code 0, which makes getParams send
                // the encrypted memo.
                case 0:
                    AppLog.info("비컨 인식 성공, 서버 전송 요청");
                    requestAttendance(msg.what);
                    break;
                // Cases 1 to 3 all end the check with a red cross and the lecture name; they
                // differ only in the state line and the hint shown below it.
                case 1:
                    showResultMessage(R.drawable.x_red, lectureItem.lectureName,
                            getContext().getString(R.string.error_failed_to_search_bluetooth_offline) + "\n"
                            + (TextUtils.isEmpty(lectureName) ? "" :  "(" + lectureName + ")"),
                            getContext().getString(R.string.check_is_bluetooth_on), null);
                    break;
                case 2:
                    showResultMessage(R.drawable.x_red, lectureItem.lectureName,
                            getContext().getString(R.string.error_failed_to_search_bluetooth_failed) + "\n"
                                    + (TextUtils.isEmpty(lectureName) ? "" :  "(" + lectureName + ")"),
                            getContext().getString(R.string.check_is_bluetooth_ok), null);
                    break;
                case 3:
                    // More than two bonded devices add their names to the hint. For example, three
                    // bonded names give a header line followed by one name per line; two or fewer
                    // show the room hint instead.
                    ArrayList<String> devices = bluetoothScanner.getBondedDeviceNames();
                    if (devices.size() > 2) {
                        StringBuilder sb = new StringBuilder("\n\n");
                        sb.append(getContext().getString(R.string.check_bluetooth_devices_count) + "\n\n");
                        for (String str : devices) {
                            sb.append(str + "\n");
                        }
                        showResultMessage(R.drawable.x_red, lectureItem.lectureName,
                                getContext().getString(R.string.error_failed_to_search_valid_beacon_in_timeout) + "\n"
                                        + (TextUtils.isEmpty(lectureName) ? "" :  "(" + lectureName + ")"),
                                getContext().getString(R.string.check_bluetooth_devices_list) + sb.toString(), null);
                    } else {
                        showResultMessage(R.drawable.x_red, lectureItem.lectureName,
                                getContext().getString(R.string.error_failed_to_search_valid_beacon_in_timeout) + "\n"
                                        + (TextUtils.isEmpty(lectureName) ? "" :  "(" + lectureName + ")"),
                                getContext().getString(R.string.check_is_valid_room), null);
                    }
                    break;
                // Posted with a 500 ms delay by startCheck after an exception, so the error toast
                // appears before the dialog closes.
                case 4:
                    dismiss();
                    break;
                // Any other code, such as the -1 that scanBeacons returns when no scan branch ran,
                // is ignored and leaves the dialog as it is.
                default:
                    break;
            }
        }
    };

    /**
     * setupDialog is called at the end, so the gates, the scan and the request all begin during
     * construction, before show() or setListener. A listener must be set before the server replies
     * if showResult is to notify it.
     */
    public AttendanceCheckDialog(Context context, String lectureName, AttendanceLectureItem item, int mode, String checkType) {
        super(context);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.lectureName = lectureName;
        this.checkMode = mode;
        this.lectureItem = item;
        this.checkType = checkType;

        bluetoothScanner = BluetoothScanner.getInstance();
        // Turns the adapter on ahead of any scan when it reports itself off.
        if (!bluetoothScanner.isEnabled())
            bluetoothScanner.enable();

        // Must exist before any request is built, because getParams reads it when the memo is
        // encrypted.
        memoSource = LoginSession.getInstance().getUserNo() + SettingStore.getInstance(getContext()).getAndroidId() + lectureItem.lectureNo + lectureItem.classNo;
        setupDialog();
    }

    /**
     * Replaces any earlier listener; only showResult reads it.
     */
    public void setListener(AttendanceCheckDialog.AttendanceListener listener) {
        AppLog.debug("출결 리스너 바인드");
        this.listener = listener;
    }

    /**
     * Inflates the shared progress and result layout, then applies three gates in order: lecture
     * eligibility, leave permission when checkMode is 3, and the time window. A gate that blocks
     * shows a red result and returns, so startCheck runs only after all three pass.
     */
    private void setupDialog() {
        LayoutInflater lif = LayoutInflater.from(getContext());
        View view = lif.inflate(R.layout.attendance_checking_and_result_dialog, null);

        titleText = (TextView) view.findViewById(R.id.attendance_dialog_title_tv);
        lectureNameText = (TextView) view.findViewById(R.id.attendance_check_dialog_result_lecture_nm_tv);
        timeText = (TextView) view.findViewById(R.id.attendance_check_dialog_result_time_tv);
        stateText = (TextView) view.findViewById(R.id.attendance_check_dialog_result_state_tv);
        messageText = (TextView) view.findViewById(R.id.attendance_check_dialog_result_message_tv);
        autoAttendText = (TextView) view.findViewById(R.id.attendance_check_dialog_auto_attend_message_tv);
        processLayout = (LinearLayout) view.findViewById(R.id.attendance_check_dialog_process_ll);
        resultLayout = (LinearLayout) view.findViewById(R.id.attendance_check_dialog_result_ll);
        resultImage = (ImageView) view.findViewById(R.id.attendance_check_dialog_result_iv);
        closeButton = (Button) view.findViewById(R.id.attendance_check_dialog_close_btn);

        titleText.setText(TextUtils.isEmpty(lectureName) ? "" : lectureName);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The content view must be set before the gates, because they write into these views
        // through showResultMessage.
        setContentView(view);

        // 전자출결을 시도할 수 없는 강좌
        if (TextUtils.isEmpty(lectureItem.useFlag) || lectureItem.useFlag.equalsIgnoreCase("null")
                || !lectureItem.useFlag.equalsIgnoreCase("Y")
                || (TextUtils.isEmpty(lectureItem.macAddr01) && TextUtils.isEmpty(lectureItem.macAddr02) && TextUtils.isEmpty(lectureItem.macAddr03))
                || TextUtils.isEmpty(lectureItem.apType) || lectureItem.apType.equalsIgnoreCase("null")) {

            // The lecture is ineligible when useFlag is not Y, all three MAC fields are empty, or
            // apType is missing. It is blocked only when the all-time setting is non-empty and not
            // Y. For example, useFlag N with an empty setting still goes on to the time check.
            if (!TextUtils.isEmpty(LoginSession.getInstance().getAllowAllTimeAttending()) && !LoginSession.getInstance().getAllowAllTimeAttending().equalsIgnoreCase("Y")) {
                showResultMessage(R.drawable.x_red, lectureItem.lectureName,
                        getContext().getString(R.string.error_unable_to_try_electric_attendance) + "\n"
                                + (TextUtils.isEmpty(lectureName) ? "" :  "(" + lectureName + ")"),
                        getContext().getString(R.string.error_unable_electric_attendance), null);
                return;
            }
        }

        // Mode 3 is the leave check, which has its own permission flag here and its own window in
        // isInLectureTimeRange.
        if (checkMode == 3) {

            // Leave checks need lectureItem.leaveUseFlag to be "Y". Only lectureItem.useFlag is tested for
            // emptiness first.
            if (TextUtils.isEmpty(lectureItem.useFlag) || !lectureItem.leaveUseFlag.equalsIgnoreCase("Y")) {
                showResultMessage(R.drawable.x_red, lectureItem.lectureName,
                        getContext().getString(R.string.cannot_leave_attendance_state_tag) + "\n"
                                + (TextUtils.isEmpty(lectureName) ? "" :  "(" + lectureName + ")"),
                        getContext().getString(R.string.cannot_leave_attendance_state_message), null);
                return;
            }
        }

        // Inside the window the check starts at once; outside it a red result is shown and nothing
        // is sent.
        if (isInLectureTimeRange())
            startCheck();
        else {
            showResultMessage(R.drawable.x_red, lectureItem.lectureName,
                    getContext().getString(R.string.error_not_in_lecture_time_range_tag) + "\n"
                            + (TextUtils.isEmpty(lectureName) ? "" :  "(" + lectureName + ")"),
                    getContext().getString(R.string.error_not_in_lecture_time_range_message), null);
        }
    }

    // 벨소리 모드이면 진동 모드로 바꾼다
    public void setRingerToVibrate() {
        // Only the normal ringer mode is changed; silent and vibrate stay as they are, and a null
        // AudioManager is skipped.
        AudioManager audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
        if(audioManager!=null && audioManager.getRingerMode()== AudioManager.RINGER_MODE_NORMAL) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        }
    }

    /**
     * With the all-time setting Y, no scan runs and the request is sent with code 0, as if a
     * beacon had been found. Otherwise the order matters: initTerminalMode sets bluetoothType and
     * the address lists, which registerScanReceiver and the scan task then use.
     */
    private void startCheck() {
        try {
            if (!TextUtils.isEmpty(LoginSession.getInstance().getAllowAllTimeAttending())
                    && LoginSession.getInstance().getAllowAllTimeAttending().equalsIgnoreCase("Y")) {
                AppLog.debug("현재 설정값에 따라 교수는 비컨 검색을 면제한다.");
                requestAttendance(0);
            } else {
                AppLog.debug("현재 설정값에 따라 교수도 비컨 검색을 실시한다.");
                initTerminalMode();
                registerScanReceiver();
                startBluetoothSearch();
            }
        } catch (Exception e) {
            // Exceptions thrown by initTerminalMode carry a localized message for this toast;
            // message 4 then closes the dialog.
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            resultHandler.sendEmptyMessageDelayed(4, 500);
        }
    }

    /**
     * 강좌 출석체크 결과 창 보여주기
     * @param result 조회 결과
     */
    private void showResult(int result, String errorCode, String date, JSONArray resultList) {
        // Shows the server answer for result 1. attend_type 1, 4 or 5 gives a green check, 2 a red
        // check and anything else a red cross. The listener is notified last, after every view is
        // filled.
        processLayout.setVisibility(View.GONE);
        resultLayout.setVisibility(View.VISIBLE);

        if (result == 1 || result == 4 || result == 5)
            resultImage.setImageResource(R.drawable.check_green);
        else if (result == 2)
            resultImage.setImageResource(R.drawable.check_red);
        else
            resultImage.setImageResource(R.drawable.x_red);

        lectureNameText.setText(lectureItem.lectureName);

        // The time is expected as at least 14 digits cut into fixed fields; for example
        // 12345678901234 becomes 1234-56-78 90:12:34. Shorter or empty values show a dash.
        if (!TextUtils.isEmpty(date) && date.length() >= 14) {
            StringBuilder sb = new StringBuilder();
            sb.append(date.substring(0, 4));
            sb.append("-");
            sb.append(date.substring(4, 6));
            sb.append("-");
            sb.append(date.substring(6, 8));
            sb.append(" ");
            sb.append(date.substring(8, 10));
            sb.append(":");
            sb.append(date.substring(10, 12));
            sb.append(":");
            sb.append(date.substring(12, 14));

            timeText.setText(sb.toString());
        } else
            timeText.setText("-");

        String result_title = AppUtil.getResultLabel(getContext(), result)
                + (TextUtils.isEmpty(lectureName) ? "" :  " (" + lectureName + ")"); // 출결 결과

        // errorCode is reused to hold the display text with a leading newline, and the same text
        // is appended to the listener message.
        errorCode = "\n" + AppUtil.getErrorMessage(errorCode, getContext());
        stateText.setText(result_title);
        messageText.setText(errorCode);

        // 알아서 체크시 수업별 결과값
        if (resultList != null && resultList.length() > 1) {
            StringBuilder sb = new StringBuilder(getContext().getString(R.string.lecture_auto_attend_detail_tag) + "\n\n");

            for (int i=0; i<resultList.length(); i++) {
                // optInt reads a missing field as 0, so an entry without attend_type is shown as
                // failed. Types 1 and 4 both map to the attend label, and unknown types keep the
                // failed default.
                int class_no = resultList.optJSONObject(i).optInt("class_no");
                int attend_type = resultList.optJSONObject(i).optInt("attend_type");

                String res = getContext().getString(R.string.failed);

                switch (attend_type) {
                    case 0:              // 실패
                        res = getContext().getString(R.string.failed);
                        break;
                    case 1:              // 출석
                        res = getContext().getString(R.string.lecture_attend_tag);
                        break;
                    case 2:              // 지각
                        res = getContext().getString(R.string.lecture_late_tag);
                        break;
                    case 3:              // 결석
                        res = getContext().getString(R.string.lecture_absent_tag);
                        break;
                    case 4:              // 출석
                        res = getContext().getString(R.string.lecture_attend_tag);
                        break;
                    default:
                        break;
                }
                // Each line reads class number, the class-period label and the outcome, for
                // example class_no 3 with attend_type 2 gives 3, the period label, a colon and the
                // late label. No newline follows the last line.
                sb.append (class_no + " " + getContext().getString(R.string.lecture_gyosi_tag) + " : " + res);
                if (i < resultList.length() - 1)
                    sb.append("\n");
            }

            // The whole text is passed to AppUtil.highlightText together with the absent label and
            // red.
            AppUtil.highlightText(autoAttendText, sb.toString(), getContext().getString(R.string.lecture_absent_tag), Color.RED);
            autoAttendText.setVisibility(View.VISIBLE);
        } else {
            autoAttendText.setText("");
            autoAttendText.setVisibility(View.GONE);
        }

        // onResultMessage is called before onAttendanceChecked.
        if (listener != null) {
            listener.onResultMessage(result, lectureItem.lectureName + result_title + errorCode);
            listener.onAttendanceChecked(lectureItem.lectureNo, checkMode, result, lectureItem.classNo, lectureItem.lectureWeek);
        }
    }


    /**
     * 현재 시간이 해당 강좌의 체크 적용시간인지 판별
     * @return true : 출석 가능 시간 / false : 불가능 시간
     */
    private boolean isInLectureTimeRange() {
        // Returns true when the all-time setting is Y, when start, end or an attend offset is
        // empty, or when parsing throws. It returns false only when a computed window excludes
        // now, or in leave mode when the leave offsets are missing or not plain digits.
        boolean isGooodTime = true; // 출석 가능 시간 여부

        // 설정값이 Y인 경우 시간 체크를 하지 않는다
        if (!TextUtils.isEmpty(LoginSession.getInstance().getAllowAllTimeAttending())
                && LoginSession.getInstance().getAllowAllTimeAttending().equalsIgnoreCase("Y")) {
            AppLog.debug("교수 시간 체크를 하지 않는 설정.");
            return true;
        } else
            AppLog.debug("교수 시간 체크를 실시하는 설정");

        if (TextUtils.isEmpty(lectureItem.startTime) || TextUtils.isEmpty(lectureItem.endTime) ||
                TextUtils.isEmpty(lectureItem.attendOffsetMinus) || TextUtils.isEmpty(lectureItem.attendOffsetPlus)) {
            AppLog.debug("출결 허용범위시간계산을 위한 값이 없습니다." + !TextUtils.isEmpty(lectureItem.startTime) + " / "
                    + !TextUtils.isEmpty(lectureItem.endTime) + " / " + !TextUtils.isEmpty(lectureItem.attendOffsetMinus) + " / "
                    + !TextUtils.isEmpty(lectureItem.attendOffsetPlus));
            return isGooodTime; // 값이 없는 경우 현재 시간을 검사하지 않는다.
        }

        try {
            // 허용 범위 시작 시간
            Date boundEnterStartTime = null;
            // 허용 범위 종료 시간
            Date boundQuitEndTime = null;
            Calendar cal = null;

            if (checkMode == 3) { // 퇴실 체크일 경우

                // In leave mode, missing or non-digit leave offsets block the check (returns
                // false). Missing start, end or attend offsets above let it through (returns true).
                if (TextUtils.isEmpty(lectureItem.leaveOffsetMinus) || TextUtils.isEmpty(lectureItem.leaveOffsetPlus)
                        || !TextUtils.isDigitsOnly(lectureItem.leaveOffsetMinus) || !TextUtils.isDigitsOnly(lectureItem.leaveOffsetPlus)) {
                    AppLog.debug("퇴실 허용범위시간계산을 위한 값이 없습니다.");
                    return false;
                }

                // isDigitsOnly above rules out signs, so both leave offsets are non-negative whole
                // minutes.
                int minusOffset = Integer.parseInt(lectureItem.leaveOffsetMinus);
                int plusOffset = Integer.parseInt(lectureItem.leaveOffsetPlus);

                // The minute counts are multiplied in int. They must stay below 35792 so that
                // minutes times 60000 fits in an int.
                minusOffset = minusOffset * 60 * 1000;
                plusOffset = plusOffset * 60 * 1000;

                cal = Calendar.getInstance();
                cal.setTime(new Date());
                // Only the first two colon-separated parts are read, so H:mm, HH:mm and a value
                // with seconds such as 10:50:00 all work.
                cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(lectureItem.endTime.split(":")[0]));
                cal.set(Calendar.MINUTE, Integer.parseInt(lectureItem.endTime.split(":")[1]));
                cal.set(Calendar.SECOND, 0);

                boundEnterStartTime = new Date(cal.getTimeInMillis() - minusOffset);
                boundQuitEndTime = new Date(cal.getTimeInMillis() + plusOffset);
            } else {

                // In entry mode the offset is not checked for digits; a non-numeric value throws
                // and is caught below, which allows the check.
                int minusOffset = Integer.parseInt(lectureItem.attendOffsetMinus);

                minusOffset = minusOffset * 60 * 1000;

                cal = Calendar.getInstance();
                cal.setTime(new Date());
                cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(lectureItem.startTime.split(":")[0]));
                cal.set(Calendar.MINUTE, Integer.parseInt(lectureItem.startTime.split(":")[1]));
                cal.set(Calendar.SECOND, 0);

                // A second calendar holds the end time, because cal still holds the start time
                // needed for the lower bound.
                Calendar etCal = Calendar.getInstance();
                etCal.setTime(new Date());
                etCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(lectureItem.endTime.split(":")[0]));
                etCal.set(Calendar.MINUTE, Integer.parseInt(lectureItem.endTime.split(":")[1]));
                etCal.set(Calendar.SECOND, 0);

                boundEnterStartTime = new Date(cal.getTimeInMillis() - minusOffset);
                boundQuitEndTime = new Date(etCal.getTimeInMillis());
            }

            Date now = new Date();
            // Used only to format the window bounds in the log lines.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            // The window is today's date with the lecture's clock times and seconds set to zero.
            // Entry check: [start minus attendOffsetMinus, end]. With start "09:00", offset "10" and
            // end "09:50", now must fall within 08:50 to 09:50. Leave check: [end minus
            // leaveOffsetMinus, end plus leaveOffsetPlus]. With end "10:50", "10" and "20", that is
            // 10:40 to 11:10. Both ends are inclusive, since
            // only before/after are rejected.
            if (now.before(boundEnterStartTime) || now.after(boundQuitEndTime)) {
                isGooodTime = false;
                AppLog.info("현재 시간이 강좌의 출석허용 범위 밖에 있음, " + sdf.format(boundEnterStartTime) + " ~ " + sdf.format(boundQuitEndTime) + " 안에 있어야함");
            } else {
                AppLog.info("현재 시간이 강좌의 출석허용 범위 안에 있음, " + sdf.format(boundEnterStartTime) + " ~ " + sdf.format(boundQuitEndTime));
            }
        } catch (Exception e) {
            // A parse or index error, such as a time without a colon, lands here before the
            // comparison, so isGooodTime stays true and the check is allowed.
            AppLog.debug("날짜 데이터 비교 실패 : " + e.getMessage());
        }
        return isGooodTime;
    }

    /**
     * 서버로 출석 요청
     */
    private void requestAttendance(final int searchResult) {
        // Volley calls the success listener with the response body and the error listener on
        // transport failure, both on the main thread, so they can update the views. It calls
        // getParams to build the form.
        final String apiUrl = LoginSession.getInstance().getCustomerUrl();

        // 서버로 보낼 파라미터 (1 : POST)
        StringRequest sr = new StringRequest(Request.Method.POST, apiUrl + "/sacApp2/proAttendCheck.do", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // An empty response, an unlisted result code, or result 0 with an empty value
                    // changes nothing on screen. Parse errors show the failure.
                    if (!TextUtils.isEmpty(response)) { // 결과 값이 존재하는 경우
                        JSONObject json = new JSONObject(response);
                        int result = json.optInt("result");

                        switch (result) {
                            case 0:
                                String value = json.optString("value");

                                if (!TextUtils.isEmpty(value)) { // 결과 메시지가 존재하는 경우
                                    // string.xml 파일에 있는 결과값 메시지로 변경하기
                                    if ("error.api.tokeninvalid".equalsIgnoreCase(value) ||
                                            "error.api.incorrect_phone".equalsIgnoreCase(value)) {
                                        // A token or phone mismatch ends the session: the dialog
                                        // closes, the session is cleared and ProfSettingActivity
                                        // starts with CLEAR_TOP and SINGLE_TOP before the owning
                                        // activity finishes.
                                        dismiss();
                                        Toast.makeText(getContext(), AppUtil.getErrorMessage(value, getContext()), Toast.LENGTH_SHORT).show();
                                        LoginSession.getInstance().clear();
                                        Intent i = new Intent(getContext(), ProfSettingActivity.class);
                                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        getContext().startActivity(i);
                                        getOwnerActivity().finish();
                                    } else {
                                        // Any other error code is translated by
                                        // AppUtil.getErrorMessage and shown as a failed
                                        // attendance.
                                        showResultMessage(R.drawable.x_red, lectureItem.lectureName,
                                                getContext().getString(R.string.error_failed_to_attendance) + "\n"
                                                        + (TextUtils.isEmpty(lectureName) ? "" :  "(" + lectureName + ")"),
                                                AppUtil.getErrorMessage(value, getContext()), null);
                                    }
                                }
                                break;

                            case 1:
                                // Only result 1 reaches showResult and the listener. value is
                                // passed as the error code that showResult translates, not as
                                // plain text.
                                String message = json.optString("value");                                   // 출석 결과 메시지
                                int attend_type = json.optInt("attend_type");                               // 출석 결과
                                String attend_time = json.optString("attend_time");                         // 출석한 시간
                                JSONArray attend_result_list = json.optJSONArray("attend_result_list");     // 수업별 출석 리스트

                                // 출석 결과 표시
                                showResult(attend_type, message, attend_time, attend_result_list);

                                break;

                            // Shown like a result 0 error, except that an empty value is still
                            // displayed.
                            case 2:
                                String error_msg = json.optString("value");
                                showResultMessage(R.drawable.x_red, lectureItem.lectureName,
                                        getContext().getString(R.string.error_failed_to_attendance) + "\n"
                                                + (TextUtils.isEmpty(lectureName) ? "" :  "(" + lectureName + ")"),
                                        AppUtil.getErrorMessage(error_msg, getContext()), null);
                                break;
                        }
                    }
                } catch (Exception e) {
                    // 데이터를 가져오지 못함
                    showNetworkError(e.getMessage());
                }
            }
        }, new Response.ErrorListener() { // 에러 리스너

            @Override
            public void onErrorResponse(VolleyError error) {
                // With a network present, the time server is asked whether the failure can be
                // logged locally; without one, the network error is shown at once.
                AppLog.debug("출석 네트워크 에러 : " + error.getMessage());

                if(isNetworkAvailable()) {
                    AppLog.debug("network available");
                    checkServerConnection("http://check.server.example/api/date/get.do");
                }
                else {
                    showNetworkError("network not available");
                }
            }
        }
        ) {

            @Override
            protected Map<String, String> getParams() {
                // Built when Volley sends the request, after any scan has finished, so memoSource
                // and the lecture fields are read at that moment.
                Map<String, String> params = new HashMap<String, String>();
                String encData = "";

                // For code 0 the memo is memoSource encrypted with a raw key and an IV from
                // ByteStore, whose bytes are read as UTF-8 strings, then hex-encoded with Guava
                // base16.
                if (searchResult == 0) { // 비콘 인식 성공 또는 검색 면제
                    try {
                        byte[] keyBuffer = ByteStore.getInstance().getSecondBytes();
                        byte[] ivBuffer = ByteStore.getInstance().getThirdBytes();
                        Key key = AesCipher.rawKey(new String(keyBuffer, Charset.forName("UTF-8")));
                        byte src[] =  memoSource.getBytes(Charset.forName("UTF-8"));
                        ByteArrayOutputStream out = new ByteArrayOutputStream();

                        AesCipher.encrypt(key, new String(ivBuffer, Charset.forName("UTF-8")), src, out);
                        encData = BaseEncoding.base16().encode(out.toByteArray());

                        AppLog.debug("memo result : " + encData);
                        out.close();
                    } catch(Exception e) {
                        encData = "1234567890abcdefghij";
                    }
                } else {
                    /* 비콘을 찾을 수 없는 경우 */
                    encData = "LocationCheckFail";
                }

                // Lecture, class and week numbers are sent as decimal strings, together with the
                // session token, memo, room code, check type and locale.
                params.put("lno", String.valueOf(lectureItem.lectureNo));                           // 강좌 번호
                params.put("token", LoginSession.getInstance().getLoginToken());            // 토큰
                params.put("cno", String.valueOf(lectureItem.classNo));                           // 수업 번호
                params.put("lecture_week", String.valueOf(lectureItem.lectureWeek));                  // 주차
                params.put("memo", encData);                                                     // 암호화 데이터
                params.put("room_cd", lectureItem.roomCode);
                params.put("check_type", checkType);                                        // 체크 타입
                params.put("locale", AppUtil.getLocale(getContext()));

                return params;
            }
        };

        // The retry policy and the request queue are inherited from the base dialog.
        sr.setRetryPolicy(getRetryPolicy());
        getRequestQueue().add(sr);
    }

    private void showNetworkError(String errorCode) {
        // Common failure view for transport, parse and time-server errors; the given code is shown
        // unchanged after an ErrorCode label.
        showResultMessage(R.drawable.x_red, lectureItem.lectureName,
                getContext().getString(R.string.error_failed_to_attendance) + "\n"
                        + (TextUtils.isEmpty(lectureName) ? "" :  "(" + lectureName + ")"),
                getContext().getString(R.string.network_error) + "\n" + "ErrorCode : " + errorCode, null);
    }

    /*
     * * 인터넷 연결이 되어 있는지 유무를 판별 한다.
     * */
    private boolean isNetworkAvailable() {
        // A network that is still connecting counts as available, so that case goes on to the
        // time-server check.
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * 체크를 실패한 경우 서버 상태 확인
     * @param url 확인하려는 서버 주소
     */
    private void checkServerConnection(final String url) {
        // A GET whose result 1 with a non-empty value leads to the save-log prompt. Any other
        // result, a parse error or a failed request shows the network error, and an empty body
        // changes nothing.
        AppLog.debug("checkNetworkAreAlive 확인 개시");
        if (TextUtils.isEmpty(url))
            return;

        // 서버로 보낼 파라미터 (0 : GET)
        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!TextUtils.isEmpty(response)) { // 결과 값이 존재하는 경우
                    try {
                        JSONObject json = new JSONObject(response);
                        int result = json.optInt("result");

                        if (result == 1) { // 정상
                            // value is the server time in yyyyMMddHHmmss, which showSaveLogDialog
                            // parses and stores as the record time.
                            String dateVal = json.optString("value");

                            AppLog.debug("체크 서버 정상 응답 : " + url);

                            if (!TextUtils.isEmpty(dateVal)) {
                                AppLog.debug("수신된 서버 시간 : " + dateVal);
                                showSaveLogDialog(dateVal);
                            } else {
                                showNetworkError("not in time");
                            }
                        } else {
                            showNetworkError("not in time");
                        }
                    } catch (Exception e) {
                        showNetworkError(e.getMessage());
                    }
                }
            }
        }, new Response.ErrorListener() { // 에러 리스너

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("LCK", "체크서버 오류 응답 onErrorResponse " + error.getMessage());
                showNetworkError(error.getMessage());
            }
        }
        ) {

            @Override
            protected Map<String, String> getParams() {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    String uCode = LoginSession.getInstance().getCustomerCode();
                    // An empty customer code is sent as "unknown", and any exception yields an
                    // empty form rather than failing the request.
                    params.put("university_code", TextUtils.isEmpty(uCode) ? "unknown" : uCode);

                    return params;
                } catch (Exception e) {
                    Map<String, String> params = new HashMap<String, String>();
                    return params;
                }
            }
        };

        sr.setRetryPolicy(getRetryPolicy());
        getRequestQueue().add(sr);
    }

    /**
     * 출석체크 실패시 로컬에 저장 여부 물어보는 창
     * @param serverTime 서버로부터 수신된 시간
     */
    private void showSaveLogDialog(final String serverTime) {
        // Asks whether to keep a failure record stamped with the server time rather than the
        // device clock.
        AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
        // Back presses and outside taps do not close the prompt, so the user must confirm or
        // cancel.
        dlg.setCancelable(false);
        dlg.setTitle(getContext().getString(R.string.dialog_tag));

        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            // A time that does not parse as yyyyMMddHHmmss skips the prompt and shows a network
            // error instead.
            Date d = f.parse(serverTime);
            f.applyPattern("yyyy-MM-dd HH:mm:ss");

            String itemName = lectureItem.lectureName;
            String fdate = f.format(d);
            dlg.setMessage(String.format(getContext().getString(R.string.attendance_log_save_dialog_default_message), itemName + "\n" + fdate));
            dlg.setPositiveButton(getContext().getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // On confirm the record is saved, and the attendance dialog stays open showing
                    // a gray check or a red cross with serverTime as its time.
                    if (saveLocalLog(serverTime)) { // 로그 저장 성공
                        AppLog.info("출석체크 실패시 로그 기록 성공");
                        showResultMessage(R.drawable.check_gray, lectureItem.lectureName,
                                getContext().getString(R.string.attendance_log_saved) + "\n"
                                        + (TextUtils.isEmpty(lectureName) ? "" :  "(" + lectureName + ")"),
                                getContext().getString(R.string.attendance_log_save_complete), serverTime);
                    } else {
                        AppLog.debug("[오류] 출석체크 실패시 로그 기록 실패");
                        showResultMessage(R.drawable.x_red, lectureItem.lectureName,
                                getContext().getString(R.string.attendance_log_saved_failed) + "\n"
                                        + (TextUtils.isEmpty(lectureName) ? "" :  "(" + lectureName + ")"),
                                getContext().getString(R.string.attendance_log_save_failed), serverTime);
                    }
                }
            });
            dlg.setNegativeButton(getContext().getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel closes the attendance dialog itself, not only the prompt.
                    dismiss();
                }
            });

            dlg.show();
        } catch (Exception e) {
            AppLog.debug("failed to parse date : " + e.getMessage());
            showNetworkError(e.getMessage());
        }
    }

    /**
     * 출석체크 결과 표시
     * @param res_image 결과 이미지
     * @param title 강좌 명
     * @param stateMessage 결과 상태 메시지
     * @param result 결과 상세 메시지
     * @param checkTime 체크시간 (yyyyMMddHHmmss), 없으면 현재 시간
     */
    private void showResultMessage(int res_image, String title, String stateMessage, String result, String checkTime) {
        // Switches from the progress view to the result view without notifying the listener. A
        // checkTime that does not parse shows unknown.
        processLayout.setVisibility(View.GONE);
        resultLayout.setVisibility(View.VISIBLE);
        resultImage.setImageResource(res_image);

        lectureNameText.setText(title);
        stateText.setText(stateMessage);
        messageText.setText("\n" + result);

        if (!TextUtils.isEmpty(checkTime)) {
            try {
                SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
                Date d = f.parse(checkTime);
                f.applyPattern("yyyy-MM-dd HH:mm:ss");
                timeText.setText(f.format(d));
            } catch (Exception e) {
                timeText.setText("unknown");
            }
        } else {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            timeText.setText(f.format(new Date()));
        }
    }

    /**
     * 검색 리스너 생성 및 리시버 등록
     */
    private void registerScanReceiver() {
        // Creates the scan listener once, from the chosen type and the scanner's found-device
        // collection. Only normal Bluetooth needs a broadcast receiver for ACTION_FOUND; the BLE
        // types use the callbacks that scanBeacons passes to the scanner. It must run after
        // initTerminalMode, which sets bluetoothType.
        if (scanReceiver == null)
            scanReceiver = new BluetoothScanner.ScanListener(bluetoothType, bluetoothScanner.getFoundDevices());

        if (bluetoothType == BluetoothScanner.ScanType.NORMAL) {
            // 일반 블루투스 인 경우
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            // Registered on the dialog's context; dismiss unregisters it under the same NORMAL
            // condition.
            getContext().registerReceiver(scanReceiver.getReceiver(), filter);
        }
    }

    /**
     * 블루투스 검색 시작 요청
     */
    private void startBluetoothSearch() {
        // The ringer is switched before the scan starts. scanBeacons does not read the three
        // integers passed to execute.
        setRingerToVibrate();
        new BluetoothScanTask(scanReceiver).execute(0, 0, 0);
    }

    /**
     * 블루투스 검색 스레드
     */
    public class BluetoothScanTask extends AsyncTask<Integer, Integer, Integer> {
        /**
         * Runs the scan call off the main thread and hands its integer code back to resultHandler.
         */
        private BluetoothScanner.ScanListener scanner;
        public BluetoothScanTask(BluetoothScanner.ScanListener scanner) {
            this.scanner = scanner;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return scanBeacons(params);
        }

        protected Integer scanBeacons(Integer... params) {
            int result = -1;
            // Each branch scans with its own address list and then stops that discovery or scan.
            // NORMAL uses normalAddresses; both BLE kinds use bleAddresses with the listener's LE
            // or scan callback.
            BluetoothScanner.ScanType type = scanner.getScanType();

            switch (type) {
                case NORMAL:
                    AppLog.info("normal bluetooth type");
                    result = bluetoothScanner.scanForDevices(normalAddresses);
                    bluetoothScanner.cancelDiscovery();
                    break;
                case BLE:
                    AppLog.info("ble bluetooth type");
                    result = bluetoothScanner.scanForDevices(bleAddresses, scanner.getLeCallback());
                    bluetoothScanner.stopLeScan(scanner.getLeCallback());
                    break;
                case NEW_BLE:
                    AppLog.info("new ble bluetooth type");
                    result = bluetoothScanner.scanForDevices(bleAddresses, scanner.getScanCallback());
                    bluetoothScanner.stopBleScan(scanner.getScanCallback());
                    break;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            onScanFinished(result);
        }

        /**
         * Runs from onPostExecute on the main thread; the code becomes msg.what for resultHandler.
         */
        protected void onScanFinished(Integer result) {
            super.onPostExecute(result);

            resultHandler.sendEmptyMessage(result);
        }
    }

    /**
     * Example: mode B on a device whose scan type is NORMAL, with macAddr03 A;B, puts A and B into
     * normalAddresses and scans in NORMAL. The same mode on a BLE-capable device instead fills
     * bleAddresses from macAddr01 and normalAddresses from macAddr02.
     */
    private void initTerminalMode() throws Exception {
        String mode = lectureItem.apType;
        // The device's supported scan type is read first, because modes D, B and S take it over as
        // bluetoothType.
        BluetoothScanner.ScanType type = BluetoothScanner.getInstance().getScanType(getContext());

        // The terminal mode in lectureItem.apType chooses both the scan type and which address lists
        // are filled. An empty or unknown mode throws, and startCheck turns that into a toast.
        if (TextUtils.isEmpty(mode)) {
            // 단말기 모드가 정의 되어 있지 않음
            throw new Exception(getContext().getString(R.string.error_no_terminal_type));
        } else {
            // 단말기 모드가 정의 되어 있음
            if ("D".equalsIgnoreCase(mode)) {
                // 기기에서 지원하는 검색 방식 사용
                bluetoothType = type;

                // BLE (Bluetooth Low Energy)
                if (!TextUtils.isEmpty(lectureItem.macAddr01)) {
                    // Entries are appended and never cleared. initTerminalMode runs once per
                    // dialog, through startCheck from setupDialog, so the lists hold only this
                    // lecture's addresses.
                    String[] bles = lectureItem.macAddr01.split(";");
                    if (bles != null) {
                        for (int i=0; i<bles.length; i++) {
                            bleAddresses.add(bles[i]);
                        }
                    }
                }

                // 일반 블루투스
                if (!TextUtils.isEmpty(lectureItem.macAddr02)) {
                    String[] normals = lectureItem.macAddr02.split(";");
                    if (normals != null) {
                        for (int i=0; i<normals.length; i++) {
                            normalAddresses.add(normals[i]);
                        }
                    }
                }
            } else if ("B".equalsIgnoreCase(mode) || "S".equalsIgnoreCase(mode)) {
                // For "B" and "S" on a normal-only device, macAddr03 is required. Without it the
                // check cannot proceed.
                if (type == BluetoothScanner.ScanType.NORMAL) {
                    // 일반 블루투스 인 경우
                    bluetoothType = type;

                    if (!TextUtils.isEmpty(lectureItem.macAddr03)) {
                        String[] normals = lectureItem.macAddr03.split(";");
                        if (normals != null) {
                            for (int i=0; i<normals.length; i++) {
                                normalAddresses.add(normals[i]);
                            }
                        }
                    } else {
                        // 일반 블루투스 주소가 없으면 출석을 진행할 수 없다.
                        throw new Exception(getContext().getString(R.string.attendance_check_not_support));
                    }
                } else {
                    // NEW BLE or OLD BLE인 경우
                    bluetoothType = type;

                    // BLE (Bluetooth Low Energy)
                    if (!TextUtils.isEmpty(lectureItem.macAddr01)) {
                        String[] bles = lectureItem.macAddr01.split(";");
                        if (bles != null) {
                            for (int i=0; i<bles.length; i++) {
                                bleAddresses.add(bles[i]);
                            }
                        }
                    }

                    // 일반 블루투스
                    if (!TextUtils.isEmpty(lectureItem.macAddr02)) {
                        String[] normals = lectureItem.macAddr02.split(";");
                        if (normals != null) {
                            for (int i=0; i<normals.length; i++) {
                                normalAddresses.add(normals[i]);
                            }
                        }
                    }
                }
            } else if ("P".equalsIgnoreCase(mode)) {
                // 일반 블루투스
                bluetoothType = BluetoothScanner.ScanType.NORMAL;
                // Mode P forces normal scanning whatever the device supports and reads macAddr03.
                // Unlike B and S, an empty macAddr03 does not throw and leaves normalAddresses
                // empty.
                if (!TextUtils.isEmpty(lectureItem.macAddr03)) {
                    String[] normals = lectureItem.macAddr03.split(";");
                    if (normals != null) {
                        for (int i=0; i<normals.length; i++) {
                            normalAddresses.add(normals[i]);
                        }
                    }
                }
            } else {
                // 알수 없는 단말기 모드
                throw new Exception(getContext().getString(R.string.error_unknown_terminal_type));
            }
        }
    }

    /**
     * 출석 실패 로그 기록
     * @param serverTime 서버 시간
     * @return 결과값. true : 성공
     */
    private boolean saveLocalLog(String serverTime) {
        // Serializes an AttendRecord, encrypts it with a SHA-256-derived key and the ByteStore IV,
        // Base64-encodes the result and inserts it into log.sqlite. It returns true only after
        // insertLog completes; failed encryption, empty output or an SQLiteException give false.
        AttendRecord record = new AttendRecord();
        record.lectureNo = lectureItem.lectureNo;                                            // 강좌 번호
        record.classNo = lectureItem.classNo;                                            // 수업 번호
        record.checkMode = checkMode;                                                // 체크 모드
        record.checkType = checkType;                                                // 체크 타입
        record.lectureWeek = lectureItem.lectureWeek;                                            // 주차
        // errDate stores the time-server value passed in, not the device clock, and the session's
        // Bluetooth MAC is kept with it.
        record.bluetoothMac = LoginSession.getInstance().getBluetoothMac();             // 블루투스 MAC 주소
        record.errDate = serverTime;                                               // 실제 체크 시간
        record.lectureName = lectureItem.lectureName;                                            // 강의명
        record.roomCode = lectureItem.roomCode;                                            // 강의실 코드
        record.roomName = lectureItem.location;
        record.userId = LoginSession.getInstance().getUserId();                   // 사용자 로그인 아이디
        record.userNo = LoginSession.getInstance().getUserNo();                   // 사용자 번호
        record.customerCode = LoginSession.getInstance().getCustomerCode();             // 학교 코드
        record.checkType = checkType;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutput ous;
        try {
            // ObjectOutputStream requires AttendRecord to be Serializable for writeObject to
            // succeed.
            ous = new ObjectOutputStream(out);
            ous.writeObject(record);
            ous.close();
        } catch (IOException e) {
        }

        byte[] keyBuffer = ByteStore.getInstance().getSecondBytes();
        byte[] ivBuffer = ByteStore.getInstance().getThirdBytes();

        // The same key source as the memo in requestAttendance, but sha256-derived, as
        // ProfSettingActivity decrypts stored records before resending them.
        Key key = AesCipher.sha256Key(new String(keyBuffer, Charset.forName("UTF-8")));
        byte src[] =  out.toByteArray();
        ByteArrayOutputStream out2 = new ByteArrayOutputStream();

        if(AesCipher.encrypt(key, new String(ivBuffer, Charset.forName("UTF-8")), src, out2)){
            String result  =  BaseEncoding.base64().encode(out2.toByteArray());

            if (!TextUtils.isEmpty(result)) {
                try {
                    // The database version is a string resource parsed as an int; the database and
                    // the helper are closed after each insert.
                    LogDatabaseHelper helper = new LogDatabaseHelper(getContext(), "log.sqlite", null, Integer.parseInt(getContext().getString(R.string.log_db_version)));
                    SQLiteDatabase db = helper.getWritableDatabase();
                    helper.insertLog(db, result);
                    db.close();
                    helper.close();
                    AppLog.info("출석 실패 로그 기록 성공");
                    return true;
                } catch (SQLiteException e) {
                    AppLog.debug("출석 실패 로그 기록 실패");
                    return false;
                } finally {
                    try {
                        out.close();
                    } catch (Exception e) {}
                }
            }
        }

        return false;
    }

    /**
     * Undoes registerScanReceiver before closing. The receiver is unregistered only for NORMAL,
     * the one type that registered it, and an already unregistered receiver is tolerated. Clearing
     * scanReceiver makes any later dismiss skip this step; the close button, cancel, message 4 and
     * the session-reset path all come through here.
     */
    @Override
    public void dismiss() {
        if (scanReceiver != null) {
            if (bluetoothType == BluetoothScanner.ScanType.NORMAL) {
                try {
                    getContext().unregisterReceiver(scanReceiver.getReceiver());
                } catch (Exception e) {
                    // already un-registered
                    AppLog.info("broadcast receiver already unregister");
                }
            }
            scanReceiver = null;
        }

        super.dismiss();
    }
}
