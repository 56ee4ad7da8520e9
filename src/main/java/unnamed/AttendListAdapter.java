/*
 * Shows attendance detail rows in a RecyclerView, turning each item's raw digit timestamps and
 * coded state strings into display text. Each item's own viewType picks the holder: type 0
 * inflates a detail row, and any other type gets a blank spacer view. A detail row is filled only
 * when its item is an AttendLectureViewingDetailItem. Each bind also wires the row so a tap
 * reports the position, type and item to the listener given to setListener. The list is held by
 * reference, so callers change it in place and then call refresh.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplussisulmanager.R;
import com.elvinex.attendance.ucheckplussisulmanager.VO_AttendViewingDetailItem.AttendLectureViewingDetailItem;
import com.elvinex.attendance.ucheckplussisulmanager.VO_AttendViewingDetailItem.AttendViewingDetailItem;

import java.util.ArrayList;

public class AttendListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference, not copied. getItemCount and getItemViewType read it on every call, so it
     * must be non-null whenever the RecyclerView asks for a count.
     */
    private ArrayList<AttendViewingDetailItem> items;
    /**
     * Used to build blank spacer views and to look up the localized state, week and status
     * strings.
     */
    private Context context;

    /**
     * Optional. It is read when a row is tapped, not when the row is bound, so a listener set
     * after the rows are drawn still gets the taps.
     */
    private DetailClickListener listener;
    public void setListener(DetailClickListener listener) {
        this.listener = listener;
    }

    public AttendListAdapter(Context context,
                             ArrayList<AttendViewingDetailItem> items) {
        super();
        this.items = items;
        this.context = context;
    }

    /**
     * Draws the list again after its items were changed in place.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The row is inflated without a parent, which drops the layout's own root size. Width is
        // therefore set to fill the list and height to wrap the content.
        ViewGroup.LayoutParams rl = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Only type 0 has a real layout. Any other viewType gets an empty View whose SpacerHolder
        // onBindViewHolder never fills.
        switch (viewType) {
            case 0:
                View v = inflater.inflate(R.layout.attendance_viewing_detail_row_cell, null);
                v.setLayoutParams(rl);

                return new DetailRowHolder(v);

            default:
                return new SpacerHolder(new View(context));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes from the item itself, so the list decides which holder each position
        // gets. The super fallback returns 0.
        if (items != null) {
            return items.get(position).viewType;
        }
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (this.items == null) return;

        // A view is filled only for type 0, and only when the holder is a detail row and the item
        // is a lecture detail item. In every other case the method returns without touching the
        // views.
        switch (getItemViewType(position)) {
            case 0:
                if (holder instanceof DetailRowHolder) {
                    if (this.items.get(position) instanceof AttendLectureViewingDetailItem) {
                        // 데이터 설정 + click listener bind
                        DetailRowHolder detailRowHolder = (DetailRowHolder) holder;

                        // The instanceof check above guards this cast. The item is final so that
                        // the click listener below can capture it.
                        final AttendLectureViewingDetailItem item = (AttendLectureViewingDetailItem) this.items.get(position);

                        // 출석 날짜 ----------------------------------
                        if (!TextUtils.isEmpty(item.attendDateTime) && TextUtils.isDigitsOnly(item.attendDateTime)) {
                            // 날짜 설정
                            if (item.attendDateTime.length() >= 8) {
                                // Digits 0-3, 4-5 and 6-7 become the date, and digits 8-9, 10-11
                                // and 12-13 become the time. For example "11112233445566" shows
                                // "1111/22/33" and "44:55:66". A value of 8 to 13 digits shows the
                                // date and "-" for the time.
                                String year = item.attendDateTime.substring(0, 4);
                                String month = item.attendDateTime.substring(4, 6);
                                String day = item.attendDateTime.substring(6, 8);

                                detailRowHolder.dayText.setText(year + "/" + month + "/" + day);

                            } else {
                                detailRowHolder.dayText.setText("-");
                            }

                            // 시간 형식에 맞게 변환 ex) 08:12:09
                            if (item.attendDateTime.length() >= 14) {
                                String hour = item.attendDateTime.substring(8, 10);
                                String minute = item.attendDateTime.substring(10, 12);
                                String second = item.attendDateTime.substring(12, 14);

                                detailRowHolder.timeText.setText(hour + ":" + minute + ":" + second);

                            } else {
                                detailRowHolder.timeText.setText("-");
                            }

                        } else {
                            // An empty or non-digit value shows "-" for both views. Every branch
                            // sets both views, so a recycled row never keeps the previous item's
                            // text.
                            detailRowHolder.dayText.setText("-");
                            detailRowHolder.timeText.setText("-");
                        }

                        // 퇴실 --------------------------------------
                        if (!TextUtils.isEmpty(item.leaveDateTime) && TextUtils.isDigitsOnly(item.leaveDateTime)) {
                            // 날짜 설정 (공백일때는 -로 표기)
                            if (item.leaveDateTime.length() >= 8) {
                                // Same split as the attendance timestamp, applied to the leave
                                // timestamp and its two views.
                                String year = item.leaveDateTime.substring(0, 4);
                                String month = item.leaveDateTime.substring(4, 6);
                                String day = item.leaveDateTime.substring(6, 8);

                                detailRowHolder.leaveDayText.setText(year + "/" + month + "/" + day);

                            } else {
                                detailRowHolder.leaveDayText.setText("-");
                            }

                            // 시간 형식에 맞게 변환 ex) 08:12:09
                            if (item.leaveDateTime.length() >= 14) {
                                String hour = item.leaveDateTime.substring(8, 10);
                                String minute = item.leaveDateTime.substring(10, 12);
                                String second = item.leaveDateTime.substring(12, 14);

                                detailRowHolder.leaveTimeText.setText(hour + ":" + minute + ":" + second);

                            } else {
                                detailRowHolder.leaveTimeText.setText("-");
                            }

                        } else {
                            detailRowHolder.leaveDayText.setText("-");
                            detailRowHolder.leaveTimeText.setText("-");
                        }

                        // 상태 (1~6 상태)

                        if (!TextUtils.isEmpty(item.attendState)) {
                            // States "1" to "6" map to string resources. Any other non-empty state
                            // leaves the text empty, while getStateIcon still gives it the
                            // fallback icon.
                            String stateString = "";

                            if (item.attendState.equals("1")) {
                                stateString = this.context.getString(R.string.attend_viewing_detail_subj_attended);
                            } else if (item.attendState.equals("2")) {
                                stateString = this.context.getString(R.string.attend_viewing_detail_subj_lateness);
                            } else if (item.attendState.equals("3")) {
                                stateString = this.context.getString(R.string.attend_viewing_detail_subj_early_leave);
                            } else if (item.attendState.equals("4")) {
                                stateString = this.context.getString(R.string.attend_viewing_detail_subj_not_attended);
                            } else if (item.attendState.equals("5")) {
                                stateString = this.context.getString(R.string.attend_viewing_detail_subj_rest_lecture);
                            } else if (item.attendState.equals("6")) {
                                stateString = this.context.getString(R.string.attend_viewing_detail_subj_half_attended);
                            }

                            detailRowHolder.stateText.setText(stateString);

                            /** 상태 아이콘 넣어주기 */
                            int iconImageId = getStateIcon(item.attendState);
                            // getStateIcon returns 0 only for an empty state, and this branch has
                            // already excluded that, so an icon is always set here.
                            if (iconImageId != 0) {
                                detailRowHolder.stateText.setCompoundDrawablesWithIntrinsicBounds(iconImageId, 0, 0, 0);
                            }
                        } else {
                            // A row with no state clears both the text and the icon, because the
                            // holder may be recycled from a row that had them.
                            detailRowHolder.stateText.setText("");
                            detailRowHolder.stateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        }

                        // 주차

                        detailRowHolder.weekText.setText(item.weekNumber + this.context.getString(R.string.attend_viewing_detail_week_scale_text));


                        // 이의 상태 설정 : 값이 2 미만이고 상태가 1/5 에 해당하면 - 로 표시, 그외는 상태값반환
                        if (!TextUtils.isEmpty(item.objectionState)) {
                            // objectionState goes through parseInt, so it must be numeric.
                            if ((Integer.parseInt(item.objectionState) < 2)
                                    && ("1".equalsIgnoreCase(item.attendState) || "5".equalsIgnoreCase(item.attendState))) {
                                // For example, objection "1" with state "5" shows "-". Objection
                                // "1" with state "2", or objection "3" with state "1", goes to
                                // AppUtil.getStatusText instead.
                                detailRowHolder.objectionText.setText("-");

                            } else {
                                detailRowHolder.objectionText.setText(
                                        AppUtil.getStatusText(this.context, Integer.parseInt(item.objectionState)));
                            }

                        } else {
                            // An empty objection state shows the unknown-status string instead of
                            // being parsed.
                            detailRowHolder.objectionText.setText(this.context.getString(R.string.unknown_status_type_string));
                        }

                        // A new listener is set on each bind, so a recycled row reports the item
                        // it currently shows, at the position captured when it was bound.
                        detailRowHolder.rowLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    // The type is read from the list at tap time, while the item
                                    // is the one captured when the row was bound.
                                    listener.onDetailClick(position, items.get(position).viewType, item);
                                }
                            }
                        });

                    }
                }
                break;
        }
    }

    // core state에 따른 아이콘 매칭
    private int getStateIcon(String attendState) {
        // An empty state gets 0, meaning no icon. Each of "1" to "6" gets its own drawable, and
        // any other value falls back to the absence icon, so "7" gives ic_absence.
        if (TextUtils.isEmpty(attendState)) return 0;

        return "1".equalsIgnoreCase(attendState) ? R.drawable.ic_attendance :
                "2".equalsIgnoreCase(attendState) ? R.drawable.ic_late :
                        "3".equalsIgnoreCase(attendState) ? R.drawable.ic_earlyleave :
                                "4".equalsIgnoreCase(attendState) ? R.drawable.ic_absence :
                                        "5".equalsIgnoreCase(attendState) ? R.drawable.ic_rest_lecture :
                                                "6".equalsIgnoreCase(attendState) ? R.drawable.ic_halfabs :
                                                        R.drawable.ic_absence;
    }

    /** detail click listener */
    public interface DetailClickListener {
        /**
         * Receives the tapped position, that item's viewType and the item. onBindViewHolder sends
         * these only for type-0 lecture detail rows.
         */
        void onDetailClick(int position, int type, AttendViewingDetailItem item);
    }

    /** holder */
    class SpacerHolder extends RecyclerView.ViewHolder {

        /**
         * Holds a view with no bound content. It is used for every viewType other than 0 and is
         * also the base class of the detail row holder.
         */
        public SpacerHolder(@NonNull View v) {
            super(v);
        }
    }

    /**
     * Looks up each row view once by id when the holder is created, so binding only has to set
     * text, icons and the click listener.
     */
    class DetailRowHolder extends SpacerHolder {

        /** member */
        public LinearLayout rowLayout;

        public TextView weekText;
        public TextView dayText;
        public TextView timeText;

        public TextView leaveDayText;
        public TextView leaveTimeText;

        public TextView stateText;
        public TextView objectionText;

        public DetailRowHolder(@NonNull View v) {
            super(v);

            this.rowLayout = v.findViewById(R.id.attend_viewing_detail_row_ll);

            this.weekText = v.findViewById(R.id.attend_viewing_detail_week_number_tv);

            this.dayText = v.findViewById(R.id.attend_viewing_detail_day_of_week_tv);
            this.timeText = v.findViewById(R.id.attend_viewing_detail_time_tv);

            this.leaveDayText = v.findViewById(R.id.attend_viewing_detail_day_of_week_leave_tv);
            this.leaveTimeText = v.findViewById(R.id.attend_viewing_detail_time_leave_tv);

            this.stateText = v.findViewById(R.id.attend_viewing_detail_attend_state_tv);
            this.objectionText = v.findViewById(R.id.attend_viewing_detail_objection_tv);

        }
    }




}
