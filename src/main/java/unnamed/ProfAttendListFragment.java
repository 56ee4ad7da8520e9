/*
 * Shows a professor's lecture list for attendance checks, loaded from the customer server and
 * scrolled to the next lecture by start time. refreshList either sends a server request or shows a
 * login-first empty view. requestLectureList posts the session token, parses the JSON reply into
 * AttendanceLectureItem objects, sorts them by date and start time, and signals the handler. The
 * handler builds the adapter and switches between the list and the empty layout. The lectures
 * field is shared by all of these steps and is replaced on each refresh; attendance results from
 * the adapter's dialogs are written back into the matching items, and the list is then redrawn.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplussisulmanager.R;
import com.elvinex.attendance.ucheckplussisulmanager.Activity.ProfAttendViewingDetailActivity;
import com.elvinex.attendance.ucheckplussisulmanager.Activity.ProfSettingActivity;
import com.elvinex.attendance.ucheckplussisulmanager.VO_LectureList.AttendanceLectureItem;
import com.elvinex.attendance.ucheckplussisulmanager.VO_LectureList.LectureItem;
import com.elvinex.attendance.ucheckplussisulmanager.View.ExpandingListView.ExpandingListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfAttendListFragment extends BaseBleFragment {

    /**
     * Backing list for the adapter. refreshList replaces it with a new list, the response callback
     * clears and refills that instance, and the handler then hands it to a new adapter.
     */
    private ArrayList<LectureItem> lectures;
    private ExpandingListView lectureList;
    private TextView emptyText;
    private RelativeLayout emptyLayout;
    private LectureListAdapter lectureAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.prof_attend_check_fragment, null);
        bindViews(v);
        return v;
    }

    private void bindViews(View v) {
        lectureList = (ExpandingListView) v.findViewById(R.id.attendance_check_list);
        emptyLayout = (RelativeLayout) v.findViewById(R.id.attendance_no_lecture_rl);
        emptyText = (TextView) v.findViewById(R.id.attendance_no_lecture_tv);

        // The list is loaded when the view is created only if isReady() is true; otherwise nothing
        // is shown until refreshList is called from outside, for example by
        // ProfSettingFragment.refreshView.
        if(isReady()) {
            refreshList();
        }
    }

    /**
     * Starts from a new empty list each time. A non-empty token means a server request, and the
     * list is drawn later by the handler. An empty token means a "log in first" empty view.
     */
    public void refreshList() {
        try {
            lectures = new ArrayList<>();

            // The same token is sent as the "token" parameter in requestLectureList.
            final String token = LoginSession.getInstance().getLoginToken();
            if(!TextUtils.isEmpty(token)) {
                requestLectureList();
            } else {
                    // Without a token no request is made, and the empty layout carries the
                    // login-first message instead of a lecture list.
                    emptyText.setText(getString(R.string.switching_attend_list_warn_login_first));
                    setupAdapter();
                    if(lectures.size() == 0) {
                        lectureList.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                    } else {
                        lectureList.setVisibility(View.VISIBLE);
                        emptyLayout.setVisibility(View.GONE);
                        int position = findNearestLectureIndex();
                        lectureList.setSelection(position);
                    }
                }
        } catch(Exception e) {

        }
    }

    /**
     * Builds a new adapter over the current lectures on every call, so anything held by the
     * previous adapter is dropped; it is called from refreshList and from the handler after each
     * reply.
     */
    private void setupAdapter() {
        lectureAdapter = new LectureListAdapter(getContext(), lectures);
        lectureAdapter.setListener(new LectureListAdapter.LectureActionListener() {

            @Override
            public void onViewingAction(AttendanceLectureItem lecItem) {
                // Opens the detail screen with the tapped item as the "LEC_ITEM" extra; CLEAR_TOP
                // with SINGLE_TOP reuses an instance of that activity already on the back stack
                // instead of stacking a second one.
                final Intent viewingIntent = new Intent(getContext(), ProfAttendViewingDetailActivity.class);
                viewingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                viewingIntent.putExtra("LEC_ITEM", lecItem);
                startActivity(viewingIntent);
            }

            @Override
            public void onAttendAction(int attendRequestType, final AttendanceLectureItem lecItem) {
                // Only request types 1 and 3 open a dialog. Type 1 passes "1" with the
                // first-button label, type 3 passes "2" with the end-button label, and types 2 and
                // 4 do nothing here.
                switch (attendRequestType) {
                    case 1: {
                        final String msg = getString(R.string.attendant_first_btn);
                        final AttendanceCheckDialog dialog = new AttendanceCheckDialog(getContext(), msg, lecItem, attendRequestType, "1");
                        // Back press or an outside touch will not dismiss the dialog, so it closes
                        // only through its own buttons; the cancel listener below does nothing.
                        dialog.setCancelable(false);
                        dialog.setListener(new AttendanceCheckDialog.AttendanceListener() {
                            @Override
                            public void onAttendanceChecked(int lectureNo, int attendRequestType, int attendType, int classNo, int week) {
                                AppLog.info("출석체크 완료, lno : "+lectureNo+ " attendType : "+attendType);
                                // A failure while updating the item is caught and logged here, so
                                // it does not escape the dialog callback; the type 3 callback
                                // below calls updateAttendState without this guard.
                                try {
                                    updateAttendState(lectureNo, attendRequestType, attendType, classNo, week);
                                } catch(Exception e) {
                                    AppLog.error("아이콘 변경 실패 : "+e.getMessage());
                                }
                            }

                            @Override
                            public void onResultMessage(int attendType, String msg) {

                            }
                        });
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                            }
                        });
                        // The dialog is shown only while the host activity is not finishing,
                        // because showing a window on a finishing activity can fail with a bad
                        // token error.
                        if(!getActivity().isFinishing()) {
                            if(!dialog.isShowing()) {
                                dialog.show();
                            }
                        }
                    } break;

                    case 2: {

                    } break;

                    case 3: {
                        final String msg = getString(R.string.attendant_end_btn);
                        final AttendanceCheckDialog dialog = new AttendanceCheckDialog(getContext(), msg, lecItem, attendRequestType, "2");
                        dialog.setCancelable(false);
                        dialog.setListener(new AttendanceCheckDialog.AttendanceListener() {
                            @Override
                            public void onAttendanceChecked(int lectureNo, int attendRequestType, int attendType, int classNo, int week) {
                                AppLog.info("출석체크 완료, lno : "+lectureNo+ " attendType : "+attendType);
                                updateAttendState(lectureNo, attendRequestType, attendType, classNo, week);
                            }

                            @Override
                            public void onResultMessage(int attendType, String msg) {

                            }
                        });
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                            }
                        });
                        if(!getActivity().isFinishing()) {
                            if(!dialog.isShowing()) {
                                dialog.show();
                            }
                        }
                    } break;

                    case 4: {

                    } break;
                }
            }
        });
        lectureList.setAdapter(lectureAdapter);
    }

    /**
     * Writes a confirmed attendance result into every item whose lectureNo, classNo and
     * lectureWeek all equal the given values; items that are not AttendanceLectureItem are
     * skipped. Example: lno 12, classno 1, week 3, request type 3 and attendType 2 set leaveState
     * of each matching item to "2".
     */
    private void updateAttendState(int lno, int attendRequestType, int attendType, int classno, int week) {
        if(lectures != null) {
            if(lectures.size() > 0) {
                for(int i=0; i<lectures.size(); i++) {
                    if(lectures.get(i) instanceof AttendanceLectureItem) {
                        AttendanceLectureItem lecItem = (AttendanceLectureItem) lectures.get(i);
                        if(lecItem.lectureNo == lno && lecItem.classNo == classno && lecItem.lectureWeek == week) {
                            // The request type picks the field: 1 is attendState, 2 is
                            // middleState, 3 is leaveState and 4 is certState. Any other value is
                            // only logged, and the item is left unchanged.
                            switch(attendRequestType) {
                                case 1: {
                                    lecItem.attendState = String.valueOf(attendType);
                                } break;

                                case 2: {
                                    lecItem.middleState = String.valueOf(attendType);
                                } break;

                                case 3: {
                                    lecItem.leaveState = String.valueOf(attendType);
                                } break;

                                case 4: {
                                    lecItem.certState = String.valueOf(attendType);
                                } break;

                                default: {
                                    AppLog.error("출석 상태 기록 실패, attendRequestType : "+attendRequestType);
                                } break;
                            }
                            // The adapter is notified once for each matching item, including when
                            // the request type was not recognised.
                            lectureAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * The URL is the customer's server address followed by the endpoint path, used as given, with
     * no scheme or host added.
     */
    private synchronized void requestLectureList() {
        final String customerUrl = LoginSession.getInstance().getCustomerUrl();
        String url = customerUrl + "/sacApp2/proLectureList.do";

        // Volley POST whose form fields come from getParams below. Volley delivers both listeners
        // on the main thread by default, so they may touch views and show toasts.
        final StringRequest request = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            final JSONObject root = new JSONObject(response);

                            // optInt returns 0 when "result" is missing or not a number, so a
                            // reply without a result code goes to the error branch.
                            final int resultCode = root.optInt("result");
                            // The list is emptied before the branch, so every result code starts
                            // from an empty backing list.
                            lectures.clear();

                            switch (resultCode) {
                                case 0: {
                                    final String value = root.optString("value");
                                    // An empty "value" with code 0 only shows a toast built by
                                    // AppUtil.getErrorMessage from that empty value, and the list
                                    // is not redrawn.
                                    if(TextUtils.isEmpty(value)) {
                                        Toast.makeText(getContext(), AppUtil.getErrorMessage(value, getContext()), Toast.LENGTH_SHORT).show();
                                        break;
                                    } else {
                                        // Either of these two error keys, compared without regard
                                        // to case, ends the session through handleTokenInvalid;
                                        // any other key is only logged.
                                        if("error.api.tokeninvalid".equalsIgnoreCase(value) || "error.api.incorrect_phone".equalsIgnoreCase(value)) {
                                            AppLog.error("value1 : " + value.toString());
                                            // 토큰 유효성 실패의 경우
                                            handleTokenInvalid();
                                        } else {
                                            AppLog.error("교수 출강체크 대상 강좌 리스트 수신 통신 실패 : " + AppUtil.getErrorMessage(value, getContext()));
                                        }
                                    }
                                } break;

                                case 1: {
                                    // optJSONArray returns null when "value" is missing or is not
                                    // an array; then nothing is added, no handler message is sent,
                                    // and the views stay as they were.
                                    final JSONArray lectureArray = root.optJSONArray("value");
                                    lectures.clear();

                                    if(lectureArray != null) {
                                        for(int i=0; i<lectureArray.length(); i++) {
                                            AttendanceLectureItem item = new AttendanceLectureItem();
                                            // Each entry becomes an AttendanceLectureItem with
                                            // viewType 0. optInt and optString leave 0 or an empty
                                            // string for missing keys, so an incomplete entry is
                                            // still added.
                                            item.viewType = 0;

                                            item.lectureNo = lectureArray.optJSONObject(i).optInt("lecture_no");
                                            item.classNo = lectureArray.optJSONObject(i).optInt("class_no");
                                            item.dayWeek = lectureArray.optJSONObject(i).optString("day_week");
                                            item.lectureName = lectureArray.optJSONObject(i).optString("curriculum_nm");
                                            item.lectureDate = lectureArray.optJSONObject(i).optString("lecture_date");
                                            item.startTime = lectureArray.optJSONObject(i).optString("start_time");
                                            item.endTime = lectureArray.optJSONObject(i).optString("end_time");
                                            item.roomCode = lectureArray.optJSONObject(i).optString("room_cd");
                                            item.location = lectureArray.optJSONObject(i).optString("room_nm");
                                            item.leaveUseFlag = lectureArray.optJSONObject(i).optString("out_check_yn");
                                            item.useFlag = lectureArray.optJSONObject(i).optString("attend_use_yn");
                                            item.autoAttendYn = lectureArray.optJSONObject(i).optString("auto_attend_yn");
                                            item.lectureWeek = lectureArray.optJSONObject(i).optInt("lecture_week");
                                            item.apType = lectureArray.optJSONObject(i).optString("ap_type");
                                            item.macAddr01 = lectureArray.optJSONObject(i).optString("mac_addr01");
                                            item.macAddr02 = lectureArray.optJSONObject(i).optString("mac_addr02");
                                            item.macAddr03 = lectureArray.optJSONObject(i).optString("mac_addr03");
                                            item.attendOffsetMinus = lectureArray.optJSONObject(i).optString("attend_smin");
                                            item.attendOffsetPlus = lectureArray.optJSONObject(i).optString("attend_emin");
                                            item.leaveOffsetMinus = lectureArray.optJSONObject(i).optString("out_smin");
                                            item.leaveOffsetPlus = lectureArray.optJSONObject(i).optString("out_emin");
                                            item.lateOffset = lectureArray.optJSONObject(i).optString("later_min");
                                            item.attendState = lectureArray.optJSONObject(i).optString("state_cd_attend");
                                            item.middleState = lectureArray.optJSONObject(i).optString("state_cd_middle");
                                            item.leaveState = lectureArray.optJSONObject(i).optString("state_cd_leave");
                                            item.certState = lectureArray.optJSONObject(i).optString("state_cd_cert");
                                            lectures.add(item);
                                        }
                                        // The list is sorted by lecture date and start time before
                                        // the handler reads it, so findNearestLectureIndex returns
                                        // a position in this sorted order.
                                        sortLectures(lectures);
                                        // resultCode is 1 here; the handler treats 1 and 2 the
                                        // same way and draws whatever lectures holds.
                                        handler.sendEmptyMessage(resultCode);
                                    }
                                } break;

                                case 2: {
                                    AppLog.error("교수 출강체크 대상 강좌 리스트가 한 건도 없다.");
                                    // Code 2 leaves the list empty after the clear above, so the
                                    // handler shows the empty layout.
                                    handler.sendEmptyMessage(resultCode);
                                } break;

                                default: {

                                } break;
                            }

                        } catch(Exception e) {

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A transport error only logs and shows the network error toast. lectures
                        // is not cleared and no handler message is sent.
                        AppLog.error("교수 출강체크 대상 강좌 리스트 에러 응답 : " + error.toString());
                        Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    }
                }

        ) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams while building the body, so the token sent is the session
                // value at send time, not necessarily the one checked in refreshList.
                Map<String, String> params = new HashMap<String, String>();
                // The session's login token is sent. The log line below prints only "****" or
                // an empty string, never the value.
                params.put("token", LoginSession.getInstance().getLoginToken());
                // The device locale from AppUtil is sent with the token.
                params.put("locale", AppUtil.getLocale(getContext()));
                AppLog.error("token : "+(TextUtils.isEmpty(params.get("token")) ? "" : "****"));
                return params;
            }
        };
        // retryPolicy and requestQueue are inherited fields; the request is queued only after its
        // listeners and parameters are in place.
        request.setRetryPolicy(retryPolicy);
        requestQueue.add(request);
    }

    /**
     * Receives the result code as msg.what. Codes 1 and 2 rebuild the adapter from lectures and
     * show either the list or the empty layout; any other code is ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                case 2: {
                    setupAdapter();

                    if(lectures.size() == 0) {
                        lectureList.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                    } else {
                        lectureList.setVisibility(View.VISIBLE);
                        emptyLayout.setVisibility(View.GONE);
                        // When items exist, the list is scrolled to the row whose start time comes
                        // next after the current time.
                        lectureList.setSelection(findNearestLectureIndex());
                    }

                } break;
            }
        }
    };

    /**
     * 현재 시각과 가장 가까운 미래의 강좌 시간을 판단하여 해당 위치 반환
     */
    private int findNearestLectureIndex() {
        // Stays 0 when no item starts later than now, so the list then opens at its first row.
        int closestPosition = 0;
        if(lectures != null && lectures.size() > 0) {
            // The current time has its seconds set to zero, to match lecture times that carry only
            // hours and minutes.
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.set(Calendar.SECOND, 0);
            final Date currDate = new Date(cal.getTimeInMillis());
            long diff;
            long underDiff = Long.MAX_VALUE;
            for(int i=0; i<lectures.size(); i++) {
                if(lectures.get(i) instanceof AttendanceLectureItem) {
                    final AttendanceLectureItem lecItem = (AttendanceLectureItem) lectures.get(i);
                    if(!TextUtils.isEmpty(lecItem.startTime)) {
                        // 03:07 -> 03 07 로 쪼개고
                        String hStr = lecItem.startTime.split(":")[0];
                        String mStr = lecItem.startTime.split(":")[1];
                        if(!TextUtils.isEmpty(hStr) && TextUtils.isDigitsOnly(hStr) && !TextUtils.isEmpty(mStr) && TextUtils.isDigitsOnly(mStr)) {
                            Calendar lectureCal = Calendar.getInstance();
                            // Each start time is placed on today's date, so lectureDate is not
                            // used and only the time of day is compared. Example: at 10:30, start
                            // times 09:00, 11:00 and 13:00 give one past time, 30 minutes and 150
                            // minutes, so the 11:00 row is chosen.
                            lectureCal.setTime(new Date());
                            lectureCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(lecItem.startTime.split(":")[0]));
                            lectureCal.set(Calendar.MINUTE, Integer.parseInt(lecItem.startTime.split(":")[1]));
                            lectureCal.set(Calendar.SECOND, 0);

                            final Date startLecDate = new Date(lectureCal.getTimeInMillis());

                            SimpleDateFormat fs = new SimpleDateFormat("HH:mm");
                            AppLog.debug("현재 시간 : " + fs.format(currDate) + " 강좌시간 : " + fs.format(startLecDate) + " 검사포지션 : " + i);

                            // Only start times after the current time count. Because the
                            // comparison is strict, a tie keeps the earlier index.
                            if (currDate.before(startLecDate)) {
                                diff = startLecDate.getTime() - currDate.getTime();
                                if (diff < underDiff) {
                                    underDiff = diff;
                                    closestPosition = i;
                                }
                            }
                        }
                    }
                }
            }
        }
        AppLog.debug("현재 시간과 가장 가까운 포지션 : "+closestPosition);
        return closestPosition;
    }

    /**
     * Called when the server rejects the token. Clears the login session, opens the settings
     * activity and finishes the current one, so the user lands on settings with no token.
     */
    private void handleTokenInvalid() {
        AppLog.error("ProfSettingAttendListFragment : tokenInvaliedProc");

        // 메모리 데이터 초기화 후
        LoginSession.getInstance().clear();

        // 설정화면으로 이동
        Intent i = new Intent(getContext(), ProfSettingActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        getActivity().finish();
    }

    /**
     * Sorts the list in place by lectureDate and startTime, parsed together as "yyyyMMdd HH:mm",
     * with the earliest first; a null or empty list is returned untouched.
     */
    private void sortLectures(ArrayList<LectureItem> list) {
        if(list == null || list.size() == 0) {
            return;
        }
        Collections.sort(list, new Comparator<LectureItem>() {
            @Override
            public int compare(LectureItem o1, LectureItem o2) {
                // Pairs that are not both AttendanceLectureItem, and pairs whose text fails to
                // parse, compare as equal. Collections.sort is stable, so such items keep their
                // server order relative to each other.
                if((o1 instanceof AttendanceLectureItem) && (o2 instanceof AttendanceLectureItem)) {
                    AttendanceLectureItem alItem1 = (AttendanceLectureItem) o1;
                    AttendanceLectureItem alItem2 = (AttendanceLectureItem) o2;
                    SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd HH:mm");
                    Date date1, date2;
                    try {
                        date1 = sf.parse(alItem1.lectureDate + " " + alItem1.startTime);
                        date2 = sf.parse(alItem2.lectureDate + " " + alItem2.startTime);
                        if(date1.before(date2)) {
                            return -1;
                        } else {
                            if(date2.before(date1)) {
                                return 1;
                            } else {
                                return 0;
                            }
                        }
                    } catch(Exception e) {
                        AppLog.error("notice list sort with date compare failed : "+e.getMessage());
                    }
                }
                return 0;
            }
        });
    }

}
