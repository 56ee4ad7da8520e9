/*
 * Shows one lecture's attendance records for the logged-in professor: a header taken from the
 * lecture item passed to the constructor, a count for each attendance state, and a list that can
 * be filtered by state. onCreateView binds the views and builds the adapter over visibleItems,
 * then calls loadAttendList, which posts a request to the session's customer URL. The response
 * fills allItems, sorts it, copies it into visibleItems and sets the counts. Tapping a count block
 * rebuilds visibleItems from allItems for that state, and tapping a row may open
 * ObjectionActivity. isLoading and the progress dialog are shared by loadAttendList, the request
 * callbacks and dismissProgress, which clears the flag so that another load can start.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplussisulmanager.R;
import com.elvinex.attendance.ucheckplussisulmanager.Activity.ObjectionActivity;
import com.elvinex.attendance.ucheckplussisulmanager.Activity.ProfSettingActivity;
import com.elvinex.attendance.ucheckplussisulmanager.VO_AttendViewingDetailItem.AttendLectureViewingDetailItem;
import com.elvinex.attendance.ucheckplussisulmanager.VO_AttendViewingDetailItem.AttendViewingDetailItem;
import com.elvinex.attendance.ucheckplussisulmanager.VO_LectureList.AttendanceLectureItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttendanceDetailFragment extends BaseBleFragment{
    /**
     * Gates openObjection; it is set back to true each time the view is created.
     */
    private boolean canOpenObjection = true;

    /**
     * allItems holds every parsed record in sorted order. visibleItems is the list instance given
     * to the adapter, so filtering clears and refills it in place and then calls
     * adapter.refresh().
     */
    private ArrayList<AttendViewingDetailItem> visibleItems, allItems;
    private AttendanceLectureItem lectureItem;

    private TextView unitNameText, locationText, profText, timeRangeText, totalCountText, attendedCountText, notAttendedCountText, halfAttendedCountText, latenessCountText, earlyLeaveCountText, restLectureCountText;
    private LinearLayout totalBlock, attendedBlock, notAttendedBlock, halfAttendedBlock, latenessBlock, earlyLeaveBlock, restLectureBlock, listBlock;
    private RelativeLayout noLectureLayout;
    private ProgressDialog pd;
    private RecyclerView recyclerView;
    private AttendListAdapter adapter;

    /**
     * True while a list request is in flight, so loadAttendList starts no second request; only
     * dismissProgress sets it back to false.
     */
    private boolean isLoading;

    public AttendanceDetailFragment(){
    }

    /**
     * onCreateView reads lectureItem straight away, so the fragment must be built with this
     * constructor before its view is created.
     */
    public AttendanceDetailFragment(AttendanceLectureItem aLectureItem){
        this.lectureItem = aLectureItem;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.attendance_viewing_detail_fragment, null);

        unitNameText = (TextView) v.findViewById(R.id.attendance_viewing_lecture_detail_unit_name_tv);
        locationText = (TextView) v.findViewById(R.id.attendance_viewing_lecture_detail_location_tv);
        profText = (TextView) v.findViewById(R.id.attendance_viewing_lecture_detail_prof_tv);
        timeRangeText = (TextView) v.findViewById(R.id.attendance_viewing_lecture_detail_time_range_tv);

        totalCountText = (TextView) v.findViewById(R.id.attend_viewing_detail_total_cnt_tv);
        attendedCountText = (TextView) v.findViewById(R.id.attend_viewing_detail_attended_cnt_tv);
        notAttendedCountText = (TextView) v.findViewById(R.id.attend_viewing_detail_not_attended_cnt_tv);
        halfAttendedCountText = (TextView) v.findViewById(R.id.attend_viewing_detail_half_attended_cnt_tv);
        latenessCountText = (TextView) v.findViewById(R.id.attend_viewing_detail_lateness_cnt_tv);
        earlyLeaveCountText = (TextView) v.findViewById(R.id.attend_viewing_detail_early_leave_cnt_tv);
        restLectureCountText = (TextView) v.findViewById(R.id.attend_viewing_detail_rest_lecture_cnt_tv);

        totalBlock = (LinearLayout) v.findViewById(R.id.attend_viewing_detail_total_block_ll);
        attendedBlock = (LinearLayout) v.findViewById(R.id.attend_viewing_detail_attended_block_ll);
        notAttendedBlock = (LinearLayout) v.findViewById(R.id.attend_viewing_detail_not_attended_block_ll);
        halfAttendedBlock = (LinearLayout) v.findViewById(R.id.attend_viewing_detail_half_attended_block_ll);
        latenessBlock = (LinearLayout) v.findViewById(R.id.attend_viewing_detail_lateness_block_ll);
        earlyLeaveBlock = (LinearLayout) v.findViewById(R.id.attend_viewing_detail_early_leave_block_ll);
        restLectureBlock = (LinearLayout) v.findViewById(R.id.attend_viewing_detail_rest_lecture_block_ll);
        listBlock = (LinearLayout) v.findViewById(R.id.attendance_viewing_detail_list_block_ll);

        noLectureLayout = (RelativeLayout) v.findViewById(R.id.attendance_no_lecture_rl);
        recyclerView = (RecyclerView) v.findViewById(R.id.attendance_viewing_detail_list);

        // All seven count blocks share one listener, which chooses the filter from the clicked
        // view's id.
        totalBlock.setOnClickListener(blockClickListener);
        attendedBlock.setOnClickListener(blockClickListener);
        notAttendedBlock.setOnClickListener(blockClickListener);
        halfAttendedBlock.setOnClickListener(blockClickListener);
        latenessBlock.setOnClickListener(blockClickListener);
        earlyLeaveBlock.setOnClickListener(blockClickListener);
        restLectureBlock.setOnClickListener(blockClickListener);

        // lectureItem must be non-null here; its name, location and times fill the header.
        unitNameText.setText(lectureItem.lectureName);
        locationText.setText(lectureItem.location);
        // The professor name comes from the login session, not from the lecture item.
        profText.setText(LoginSession.getInstance().getUserName());
        // Joins the two times with a tilde, so a start of 09:00 and an end of 10:15 show as
        // "09:00~10:15".
        timeRangeText.setText(lectureItem.startTime + "~" + lectureItem.endTime);

        allItems = new ArrayList<>();
        visibleItems = new ArrayList<>();

        adapter = new AttendListAdapter(getContext(), visibleItems);
        adapter.setListener(new AttendListAdapter.DetailClickListener() {
            @Override
            public void onDetailClick(int position, int viewType, AttendViewingDetailItem item) {
                // Only a row of view type 0 reacts. The cast assumes that entry is always an
                // AttendLectureViewingDetailItem.
                if(viewType == 0){
                    AttendLectureViewingDetailItem temp = (AttendLectureViewingDetailItem) item;

                    // Checks run in this order. State "1" with an objection status below 2 shows
                    // an error toast, and parseInt runs only for state "1" because &&
                    // short-circuits. State "5" does nothing. Any other state with status "-1"
                    // shows the expired toast, and the rest open the objection screen. For
                    // example, state "1" with status "2" and state "4" with status "0" both open
                    // it.
                    if(temp.attendState.equalsIgnoreCase("1") && Integer.parseInt(temp.objectionState) < 2){
                        Toast.makeText(getContext(), getString(R.string.attendance_list_error), Toast.LENGTH_SHORT).show();
                    }else if(!temp.attendState.equalsIgnoreCase("5")){
                        if("-1".equalsIgnoreCase(temp.objectionState)) {
                            Toast.makeText(getContext(), getString(R.string.attendance_list_expired_error), Toast.LENGTH_SHORT).show();
                        }else{
                            openObjection(temp, false);
                        }
                    }
                }
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new LectureItemAnimator());
        recyclerView.setAdapter(adapter);

        // The request is asynchronous, so the counts and list stay empty until the response
        // arrives.
        loadAttendList();

        // The early-leave and half-attended blocks are hidden, but their counts are still computed
        // and written when data loads.
        earlyLeaveBlock.setVisibility(View.GONE);
        halfAttendedBlock.setVisibility(View.GONE);

        canOpenObjection = true;

        return v;
    }

    /**
     * Passes the lecture, the chosen record and the cascade flag to ObjectionActivity; every call
     * in this class passes false. With CLEAR_TOP and SINGLE_TOP, an ObjectionActivity already in
     * the task is brought forward rather than stacked again.
     */
    private void openObjection(AttendLectureViewingDetailItem detailItem, boolean cascadeObjection){
        if(canOpenObjection){
            Intent intent = new Intent(getContext(), ObjectionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("LEC_ITEM", lectureItem);
            intent.putExtra("LEC_DETAIL_ITEM", detailItem);
            intent.putExtra("OBJECTION_CASCADE_FLAG", cascadeObjection);
            startActivity(intent);
        }
    }

    /**
     * Clears visibleItems first, then refills it by state code from allItems, using the codes
     * listed beside the counting loop. An id with no case here, such as the half-attended block,
     * leaves the list empty after its hint toast.
     */
    private View.OnClickListener blockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            visibleItems.clear();

            showBlockHint(v.getId());

            switch(v.getId()){
                case R.id.attend_viewing_detail_total_block_ll:
                    visibleItems.addAll(allItems);
                    break;
                case R.id.attend_viewing_detail_attended_block_ll:
                    visibleItems.addAll(filterItemsByType("1"));
                    break;
                case R.id.attend_viewing_detail_lateness_block_ll:
                    visibleItems.addAll(filterItemsByType("2"));
                    break;
                case R.id.attend_viewing_detail_early_leave_block_ll:
                    visibleItems.addAll(filterItemsByType("3"));
                    break;
                case R.id.attend_viewing_detail_not_attended_block_ll:
                    visibleItems.addAll(filterItemsByType("4"));
                    break;
                case R.id.attend_viewing_detail_rest_lecture_block_ll:
                    visibleItems.addAll(filterItemsByType("5"));
                    break;
            }

            // The adapter must be told after each in-place change to visibleItems.
            adapter.refresh();
        }
    };

    /**
     * Shows a toast naming the tapped category. It returns early when the fragment is not
     * attached, because getString would then throw IllegalStateException.
     */
    private void showBlockHint(int id){
        if(!isAdded()){
            return;
        }

        switch (id){
            case R.id.attend_viewing_detail_attended_block_ll :
                Toast.makeText(getContext(), getString(R.string.attend_viewing_detail_subj_attended_hint), Toast.LENGTH_SHORT).show();
                break;
            case R.id.attend_viewing_detail_not_attended_block_ll :
                Toast.makeText(getContext(), getString(R.string.attend_viewing_detail_subj_not_attended_hint), Toast.LENGTH_SHORT).show();
                break;
            case R.id.attend_viewing_detail_half_attended_block_ll :
                Toast.makeText(getContext(), getString(R.string.attend_viewing_detail_subj_half_attended_hint), Toast.LENGTH_SHORT).show();
                break;
            case R.id.attend_viewing_detail_lateness_block_ll :
                Toast.makeText(getContext(), getString(R.string.attend_viewing_detail_subj_lateness_hint), Toast.LENGTH_SHORT).show();
                break;
            case R.id.attend_viewing_detail_early_leave_block_ll :
                Toast.makeText(getContext(), getString(R.string.attend_viewing_detail_subj_early_leave_hint), Toast.LENGTH_SHORT).show();
                break;
            case R.id.attend_viewing_detail_rest_lecture_block_ll :
                Toast.makeText(getContext(), getString(R.string.attend_viewing_detail_subj_rest_lecture_hint), Toast.LENGTH_SHORT).show();
                break;
            case R.id.attend_viewing_detail_total_block_ll :
                Toast.makeText(getContext(), getString(R.string.attend_viewing_detail_subj_total_hint), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Keeps the order of allItems, so a filtered list stays sorted. The state is compared ignoring
     * case, and items of other subclasses are skipped.
     */
    private ArrayList<AttendViewingDetailItem> filterItemsByType(String type){
        ArrayList<AttendViewingDetailItem> list = new ArrayList<>();
        for(AttendViewingDetailItem item : allItems){
            if(item instanceof AttendLectureViewingDetailItem){
                AttendLectureViewingDetailItem temp = (AttendLectureViewingDetailItem) item;
                if(temp.attendState.equalsIgnoreCase(type)){
                    list.add(temp);
                }
            }
        }

        return list;
    }

    /**
     * Shows a blocking progress dialog and posts the lecture number, token and locale. Result 0
     * means an error, 1 means data and 2 means no records. Every path ends in dismissProgress: the
     * success callback calls it from finally, and the error callback calls it directly.
     */
    private void requestAttendList(String url){
        pd = ProgressDialog.show(getContext(), getString(R.string.attendance_list_header_title), getString(R.string.attendance_list_searching)+"\n"+getString(R.string.waiting));

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Both lists are emptied for every response, before the result code is read.
                    allItems.clear();
                    visibleItems.clear();

                    JSONObject jsonObject = new JSONObject(response);

                    // optInt returns 0 when "result" is missing or not a number, so such a
                    // response takes the error branch.
                    int result = jsonObject.optInt("result");

                    switch (result) {
                        case 0 :
                            String value = jsonObject.optString("value");

                            // The two token or phone errors end the session. Other non-empty codes
                            // are turned into a message by AppUtil, and an empty value gives the
                            // generic network error.
                            if(!TextUtils.isEmpty(value)) {
                                if ("error.api.tokeninvalid".equalsIgnoreCase(value)
                                        || "error.api.incorrect_phone".equalsIgnoreCase(value)) {
                                    handleInvalidToken();
                                } else {
                                    String msg = AppUtil.getErrorMessage(value, getContext());
                                    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                                }
                            }else {
                                Toast.makeText(getContext(), AttendanceDetailFragment.this.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                                AppLog.error("출결조회 통신 실패 , result : " + result + " msg : " + value.toString());
                            }

                            break;
                        case 1 :
                            JSONArray arr = jsonObject.optJSONArray("value");

                            // optJSONArray returns null when "value" is missing or is not an
                            // array, which shows the no-data view instead of the list.
                            if(arr != null) {
                                int totalCnt = 0, attendedCnt = 0, notAttendedCnt = 0, halfAttendedCnt = 0, latenessCnt = 0, earlyLeaveCnt = 0, restLectureCnt = 0;

                                // Each element must be a JSON object. Otherwise optJSONObject
                                // returns null, the next field read throws, and the outer catch
                                // stops the parse with allItems only partly filled.
                                for (int i = 0; i < arr.length(); i++) {
                                    AttendLectureViewingDetailItem item = new AttendLectureViewingDetailItem();

                                    item.viewType = 0;
                                    // Missing fields become 0 for the week and "" for the strings,
                                    // because of the opt* defaults.
                                    item.weekNumber = arr.optJSONObject(i).optInt("lecture_week");
                                    item.startTime = arr.optJSONObject(i).optString("start_time");
                                    item.endTime = arr.optJSONObject(i).optString("end_time");
                                    item.attendState = arr.optJSONObject(i).optString("attend_type");
                                    item.attendDate = arr.optJSONObject(i).optString("attend_date");
                                    item.classNo = arr.optJSONObject(i).optString("class_no");
                                    item.objectionState = arr.optJSONObject(i).optString("objection_status");
                                    item.attendDateTime = arr.optJSONObject(i).optString("attend_time");
                                    item.leaveDateTime = arr.optJSONObject(i).optString("leave_time");

                                    // Every row counts toward the total, even one with an unknown
                                    // state, so the total can exceed the sum of the others. For
                                    // example, states 1, 1, 4 and 7 give a total of 4, attended 2
                                    // and not attended 1.
                                    totalCnt++;

                                    // attend_type: 1 attended, 2 lateness, 3 early leave, 4 not attended, 5 rest lecture, 6 half attended
                                    if (item.attendState.equalsIgnoreCase("1")) {
                                        attendedCnt++;
                                    } else if (item.attendState.equalsIgnoreCase("4")) {
                                        notAttendedCnt++;
                                    } else if (item.attendState.equalsIgnoreCase("2")) {
                                        latenessCnt++;
                                    } else if (item.attendState.equalsIgnoreCase("3")) {
                                        earlyLeaveCnt++;
                                    } else if (item.attendState.equalsIgnoreCase("5")) {
                                        restLectureCnt++;
                                    } else if (item.attendState.equalsIgnoreCase("6")) {
                                        halfAttendedCnt++;
                                    }

                                    allItems.add(item);
                                }

                                // Collections.sort is stable, so sorting by class number first and
                                // then by week gives week descending with ties in class number
                                // descending. For example, (week 2, class 1), (3, 1), (2, 3)
                                // becomes (2, 3), (2, 1), (3, 1) after the class sort, then (3,
                                // 1), (2, 3), (2, 1).
                                sortByClassNo(allItems);
                                sortByLectureWeek(allItems);

                                // A fresh load always shows the full list, whatever filter block
                                // was last tapped.
                                visibleItems.addAll(allItems);

                                totalCountText.setText(String.valueOf(totalCnt));
                                attendedCountText.setText(String.valueOf(attendedCnt));
                                notAttendedCountText.setText(String.valueOf(notAttendedCnt));
                                halfAttendedCountText.setText(String.valueOf(halfAttendedCnt));
                                latenessCountText.setText(String.valueOf(latenessCnt));
                                earlyLeaveCountText.setText(String.valueOf(earlyLeaveCnt));
                                restLectureCountText.setText(String.valueOf(restLectureCnt));

                                adapter.refresh();

                                listBlock.setVisibility(View.VISIBLE);
                                noLectureLayout.setVisibility(View.GONE);
                            }else{
                                Toast.makeText(getContext(), AttendanceDetailFragment.this.getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                                listBlock.setVisibility(View.GONE);
                                noLectureLayout.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Result 2 means the lecture has no attendance records at all.
                        case 2 :
                            AppLog.info("강의 출결 데이터가 하나도 없습니다.");
                            listBlock.setVisibility(View.GONE);
                            noLectureLayout.setVisibility(View.VISIBLE);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    dismissProgress();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.error("error : " + error.toString());
                Toast.makeText(getContext(), AttendanceDetailFragment.this.getString(R.string.network_error)+error.getMessage(), Toast.LENGTH_SHORT).show();
                dismissProgress();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> param = new HashMap<>();
                param.put("lno", String.valueOf(lectureItem.lectureNo));
                param.put("token", LoginSession.getInstance().getLoginToken());
                param.put("locale", AppUtil.getLocale(AttendanceDetailFragment.this.getContext()));
                return param;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return super.getHeaders();
            }
        };

        // retryPolicy and requestQueue are inherited fields; the request runs only once it is
        // added to the queue.
        request.setRetryPolicy(retryPolicy);
        requestQueue.add(request);
    }

    /**
     * Sorts in place by class number, descending. classNo is parsed with Integer.parseInt at every
     * comparison, so a non-numeric value throws out of Collections.sort. A pair that is not two
     * AttendLectureViewingDetailItem objects compares equal.
     */
    private void sortByClassNo(ArrayList<AttendViewingDetailItem> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByClassNo((AttendViewingDetailItem) o1,
                        (AttendViewingDetailItem) o2);
            }
            public int compareByClassNo(AttendViewingDetailItem o1, AttendViewingDetailItem o2) {
                if (o1 instanceof AttendLectureViewingDetailItem
                        && o2 instanceof AttendLectureViewingDetailItem) {
                    AttendLectureViewingDetailItem item1 = (AttendLectureViewingDetailItem) o1;
                    AttendLectureViewingDetailItem item2 = (AttendLectureViewingDetailItem) o2;
                    int classNo1 = Integer.parseInt(item1.classNo);
                    int classNo2 = Integer.parseInt(item2.classNo);
                    // Returning 1 when the first value is smaller puts larger class numbers first,
                    // so class 3 sorts before class 1.
                    if (classNo1 < classNo2) {
                        return 1;
                    } else if (classNo2 < classNo1) {
                        return -1;
                    }
                }
                return 0;
            }
        });
    }

    /**
     * Sorts in place by week number, descending. It must run after sortByClassNo, because the
     * stable sort keeps the class order only within equal weeks.
     */
    private void sortByLectureWeek(ArrayList<AttendViewingDetailItem> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByLectureWeek((AttendViewingDetailItem) o1,
                        (AttendViewingDetailItem) o2);
            }
            public int compareByLectureWeek(AttendViewingDetailItem o1, AttendViewingDetailItem o2) {
                if (o1 instanceof AttendLectureViewingDetailItem
                        && o2 instanceof AttendLectureViewingDetailItem) {

                    AttendLectureViewingDetailItem item1 = (AttendLectureViewingDetailItem) o1;
                    AttendLectureViewingDetailItem item2 = (AttendLectureViewingDetailItem) o2;
                    int lectureWeek1 = item1.weekNumber;
                    int lectureWeek2 = item2.weekNumber;
                    // Same descending rule as the class sort: week 3 comes before week 2.
                    if (lectureWeek1 < lectureWeek2) {
                        return 1;
                    } else if (lectureWeek2 < lectureWeek1) {
                        return -1;
                    }
                }
                return 0;
            }
        });
    }

    /**
     * A call made while a request is in flight is ignored; the next call works only after
     * dismissProgress has cleared isLoading.
     */
    public void loadAttendList(){
        if (!isLoading) {
            isLoading = true;
            requestAttendList(LoginSession.getInstance().getCustomerUrl() + "/sacApp2/proAttendList.do");

        }
    }

    /**
     * Safe to call more than once, because it dismisses the dialog only while it is showing. It
     * always clears isLoading, so any path that ends a request must reach this method.
     */
    private void dismissProgress(){
        if(pd != null && pd.isShowing()){
            pd.dismiss();
        }

        isLoading = false;
    }

    /**
     * Dismisses the dialog, clears the login session, opens ProfSettingActivity and finishes the
     * host activity. It runs inside onResponse, whose finally calls dismissProgress again without
     * effect.
     */
    private void handleInvalidToken(){
        dismissProgress();
        LoginSession.getInstance().clear();
        Intent intent = new Intent(getContext(), ProfSettingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        getActivity().finish();
    }
}
