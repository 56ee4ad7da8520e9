/*
 * Fills lecture rows in a ListView from a shared list, reusing recycled row views through holders
 * stored as view tags. getView inflates a row and builds its holder only when no recycled view is
 * passed in. It then always calls bindView, which resets every displayed value so that a recycled
 * row shows the current lecture. For type-0 rows, binding turns the lecture's start and end times
 * and minute offsets into attendance, late and leave windows for the expanding section. The
 * attend, leave and viewing buttons call the listener given to setListener; the attend and leave
 * buttons first check that no state has been recorded.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvinex.attendance.ucheckplussisulmanager.R;
import com.elvinex.attendance.ucheckplussisulmanager.VO_LectureList.AttendanceLectureItem;
import com.elvinex.attendance.ucheckplussisulmanager.VO_LectureList.LectureItem;
import com.elvinex.attendance.ucheckplussisulmanager.View.ExpandingListView.ExpandingLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * BaseAdapter for the lecture list. Each item's viewType picks the row layout and holder. Only
 * type 0 gets a real layout and bound content; any other type gets an empty view and RowHolder and
 * is never bound.
 */
public class LectureListAdapter extends BaseAdapter {
    /**
     * Used to inflate rows, build blank views, read colors and strings, and show toasts.
     */
    private Context context;
    /**
     * Held by reference. It is read at bind time and again whenever a button is tapped.
     */
    private ArrayList<LectureItem> lectures;

    /**
     * Optional. Each button handler does nothing at all while it is null.
     */
    private LectureActionListener listener;
    public void setListener(LectureActionListener listener) {
        this.listener = listener;
    }

    public LectureListAdapter(Context context,
                              ArrayList<LectureItem> lectures) {
        super();
        this.context = context;
        this.lectures = lectures;
    }

    // getView가 실행되기 전에 viewType을 체크한다.
    @Override
    public int getItemViewType(int position) {
        // Type 0 is the only type that is inflated and bound; every other viewType is one empty
        // row type, so the ListView recycles the two kinds apart.
        return lectures.get(position).viewType == 0 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType can return, 0 and 1. The ListView then keeps a
        // separate recycle pool for each and only hands getView a convertView of the same type.
        return 2;
    }

    @Override
    public int getCount() {
        return lectures.size();
    }

    @Override
    public Object getItem(int position) {
        return lectures.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    /**
     * Empty holder for rows other than type 0, which have no views to cache.
     */
    class RowHolder {}

    /**
     * Caches the views of a type-0 row, found once in createHolder and reused on every bind.
     */
    class LectureRowHolder extends RowHolder {
        LinearLayout checkLayout;
        TextView nameText;
        TextView stateText;
        TextView locationText;
        TextView timeRangeText;
        TextView firstBtnText;
        TextView endBtnText;
        ExpandingLayout expandingLayout;

        LinearLayout firstBtnLayout;
        LinearLayout endBtnLayout;
        LinearLayout viewingBtnLayout;

        TextView firstRangeText;
        TextView laterRangeText;
        TextView endRangeText;

        ImageView firstBtnIcon;
        ImageView endBtnIcon;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A non-null convertView comes from the pool for this position's type, so its tag is the
        // holder that createHolder made for that type.
        View v = convertView;
        RowHolder rowHolder;

        if (v == null) {
            v = inflateRow(position);

            rowHolder = createHolder(v, position);

            v.setTag(rowHolder);
        } else {
            rowHolder = (RowHolder) v.getTag();
        }

        // Runs for new and recycled rows alike, so bindView must set every value a row shows.
        bindView(v, rowHolder, position);

        return v;
    }

    private void bindView(View v, RowHolder rowHolder, final int position) {
        if (getItemViewType(position) == 0) {
            // Every type-0 item must be an AttendanceLectureItem, or this cast throws
            // ClassCastException.
            final AttendanceLectureItem lectureItem = (AttendanceLectureItem) lectures.get(position);

            ViewGroup.LayoutParams rl = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The row was inflated without a parent, so list layout params are applied here on
            // each bind.
            v.setLayoutParams(rl);

            LectureRowHolder thisHolder = ((LectureRowHolder) rowHolder);

            // unit 수업명
            thisHolder.nameText.setText(lectureItem.lectureName);

            // Y/N state
            thisHolder.endBtnText.setTextColor(context.getResources().getColor(R.color.text_secondary));
            // The leave button text was set back to the secondary color just before this, so a
            // recycled row loses any earlier brown. With useFlag and leaveUseFlag both "Y", the
            // state is attend_use_y and the leave text turns brown. useFlag "Y" alone gives
            // attend_use_n, and an empty or other useFlag gives attend_use_yn_no.
            if (!TextUtils.isEmpty(lectureItem.useFlag) && lectureItem.useFlag.toUpperCase().equalsIgnoreCase("Y")) {
                // leaveUseFlag is called on without a null check here and again in the
                // leave-window step, so it must be non-null for these items.
                if (lectureItem.leaveUseFlag.equalsIgnoreCase("Y")) {
                    thisHolder.stateText.setText(context.getString(R.string.attend_use_y));
                    thisHolder.endBtnText.setTextColor(context.getResources().getColor(R.color.brown));

                } else {
                    thisHolder.stateText.setText(context.getString(R.string.attend_use_n));
                }

            } else {
                thisHolder.stateText.setText(context.getString(R.string.attend_use_yn_no));
            }

            // 위치정보
            thisHolder.locationText.setText(lectureItem.location);

            // 시간 표시
            thisHolder.timeRangeText.setText(lectureItem.startTime + "~" + lectureItem.endTime);

            // The height comes from the item, so rows can differ and a recycled row takes the
            // current item's height.
            thisHolder.checkLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, lectureItem.getCheckLayoutHeight()));

            // 확장리스트 전개길이 초기화
            thisHolder.expandingLayout.setExpandedHeight(lectureItem.getExpandedHeight());

            // 확장 리사이징 리스너 bind
            thisHolder.expandingLayout.setSizeChangedListener(lectureItem);

            // 전개/접힘 초기 실행
            if (!lectureItem.isExpanded()) {
                // A collapsed row hides the expanding part and has a white background; an expanded
                // row shows it on light gray. Both branches set visibility and color, so a
                // recycled row matches its item's own expanded flag.
                thisHolder.expandingLayout.setVisibility(View.GONE);
                // 전개되지 않는 row의 background는 흰색입니다.
                v.setBackgroundColor(context.getResources().getColor(android.R.color.white));

            } else {
                thisHolder.expandingLayout.setVisibility(View.VISIBLE);
                v.setBackgroundColor(context.getResources().getColor(R.color.lightgray));
            }

            // 아이콘 변경 : 각 상태에 따라
            if (!TextUtils.isEmpty(lectureItem.attendState) && TextUtils.isDigitsOnly(lectureItem.attendState)) {
                // Only non-empty, digit-only states are parsed. Any other value shows the default
                // start icon. States 1, 4 and 5 share the attendance icon; 0 and any unlisted
                // number show the default start icon too.
                switch (Integer.parseInt(lectureItem.attendState)) {
                    case 0:
                        thisHolder.firstBtnIcon.setImageResource(R.drawable.attend_first_icon);
                        break;

                    case 1:
                        thisHolder.firstBtnIcon.setImageResource(R.drawable.ic_attendance);
                        break;

                    case 2:
                        thisHolder.firstBtnIcon.setImageResource(R.drawable.ic_late);
                        break;

                    case 3:
                        thisHolder.firstBtnIcon.setImageResource(R.drawable.ic_absence);
                        break;

                    case 4:
                        thisHolder.firstBtnIcon.setImageResource(R.drawable.ic_attendance);
                        break;

                    case 5:
                        thisHolder.firstBtnIcon.setImageResource(R.drawable.ic_attendance);
                        break;

                    default:
                        thisHolder.firstBtnIcon.setImageResource(R.drawable.attend_first_icon);
                        break;
                }
            } else {
                thisHolder.firstBtnIcon.setImageResource(R.drawable.attend_first_icon);
            }

            // The leave icon follows the same mapping as the attend icon, using the leave default
            // icon in place of the start one.
            if (!TextUtils.isEmpty(lectureItem.leaveState) && TextUtils.isDigitsOnly(lectureItem.leaveState)) {
                switch (Integer.parseInt(lectureItem.leaveState)) {
                    case 0:
                        thisHolder.endBtnIcon.setImageResource(R.drawable.attend_end_icon);
                        break;

                    case 1:
                        thisHolder.endBtnIcon.setImageResource(R.drawable.ic_attendance);
                        break;

                    case 2:
                        thisHolder.endBtnIcon.setImageResource(R.drawable.ic_late);
                        break;

                    case 3:
                        thisHolder.endBtnIcon.setImageResource(R.drawable.ic_absence);
                        break;

                    case 4:
                        thisHolder.endBtnIcon.setImageResource(R.drawable.ic_attendance);
                        break;

                    case 5:
                        thisHolder.endBtnIcon.setImageResource(R.drawable.ic_attendance);
                        break;

                    default:
                        thisHolder.endBtnIcon.setImageResource(R.drawable.attend_end_icon);
                        break;
                }
            } else {
                thisHolder.endBtnIcon.setImageResource(R.drawable.attend_end_icon);
            }

            // 버튼 clicklistener bind
            thisHolder.firstBtnLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The item is read from the list again at tap time, at the position
                        // captured when the row was bound.
                        AttendanceLectureItem item = (AttendanceLectureItem) lectures.get(position);

                        // Attend (button type 1) is sent only while attendState is empty or "0";
                        // any other state shows the already-attended toast. With no listener
                        // nothing happens, not even the toast.
                        if (item != null && (TextUtils.isEmpty(item.attendState) || "0".equalsIgnoreCase(item.attendState))) {
                            listener.onAttendAction(1, item);

                        } else {
                            Toast.makeText(context, context.getString(R.string.already_attended), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            thisHolder.endBtnLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        AttendanceLectureItem item = (AttendanceLectureItem) lectures.get(position);

                        // Leave uses button type 3 and the same rule on leaveState, so a
                        // leaveState of "2" shows the toast.
                        if (item != null && (TextUtils.isEmpty(item.leaveState) || "0".equalsIgnoreCase(item.leaveState))) {
                            listener.onAttendAction(3, item);

                        } else {
                            Toast.makeText(context, context.getString(R.string.already_attended), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            // 조회 버튼 clicklistener bind
            thisHolder.viewingBtnLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        AttendanceLectureItem item = (AttendanceLectureItem) lectures.get(position);

                        // The viewing button has no state check and forwards the item whenever a
                        // listener is set.
                        listener.onViewingAction(item);
                    }
                }
            });

            // 확장되는 부분에 세 가지 time range 가 출력되도록 한다.

            // 1.출석 -------------------------------------------------------------------------------------------------START

            SimpleDateFormat transFormat = new SimpleDateFormat("HH:mm");

            // Both calendars hold today's date with the lecture's start or end time and zeroed
            // seconds. startTime and endTime must contain a colon between two numbers, or split
            // and parseInt throw.
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(lectureItem.startTime.split(":")[0]));
            cal.set(Calendar.MINUTE, Integer.parseInt(lectureItem.startTime.split(":")[1]));
            cal.set(Calendar.SECOND, 0);

            // Same as above for endTime, which is the base of the leave window.
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(new Date());
            cal2.set(Calendar.HOUR_OF_DAY, Integer.parseInt(lectureItem.endTime.split(":")[0]));
            cal2.set(Calendar.MINUTE, Integer.parseInt(lectureItem.endTime.split(":")[1]));
            cal2.set(Calendar.SECOND, 0);

            // Each range stays empty unless its offsets are present and all digits. Setting all
            // three at the end also clears stale text on a recycled row.
            String firstRange = "";
            String laterRange = "";
            String endRange = "";

            long v1, v2, v3;    // 각각 분단위로 멤버 저장되어있습니다.

            if (!TextUtils.isEmpty(lectureItem.attendOffsetMinus) && !TextUtils.isEmpty(lectureItem.attendOffsetPlus)) {
                if (TextUtils.isDigitsOnly(lectureItem.attendOffsetMinus) && TextUtils.isDigitsOnly(lectureItem.attendOffsetPlus)) {
                    // Offsets are minutes converted to milliseconds. With startTime "09:00", minus
                    // "10", plus "5" and late "15", the windows are 08:50~09:05 and 09:05~09:20.
                    // With no late offset, the later range collapses to 09:05~09:05.
                    v1 = Integer.parseInt(lectureItem.attendOffsetMinus) * 60 * 1000;
                    v2 = Integer.parseInt(lectureItem.attendOffsetPlus) * 60 * 1000;
                    v3 = 0;

                    if (!TextUtils.isEmpty(lectureItem.lateOffset) && TextUtils.isDigitsOnly(lectureItem.lateOffset)) {
                        v3 = Integer.parseInt(lectureItem.lateOffset) * 60 * 1000;
                    }


                    // Only hours and minutes are formatted, so a window that crosses midnight
                    // wraps: a start of "00:05" with minus "10" shows 23:55.
                    long minus = cal.getTimeInMillis() - v1;
                    long plus = cal.getTimeInMillis() + v2;
                    long plus2 = cal.getTimeInMillis() + v2 + v3;

                    firstRange = context.getString(R.string.attend_first_range_tag)
                            + " " + transFormat.format(new Date(minus))
                            + "~" + transFormat.format(new Date(plus));

                    laterRange = context.getString(R.string.attend_later_range_tag)
                            + " " + transFormat.format(new Date(plus))
                            + "~" + transFormat.format(new Date(plus2));
                }
            }


            // 1.출석 ------------------------------------------------------------------------------------------------- END


            // 2.퇴실 -------------------------------------------------------------------------------------------------START

            long e_v1, e_v2;

            // The leave window is built only when leaveUseFlag is "Y" in any letter case and both
            // leave offsets are digits. For example, endTime "10:30" with minus "5" and plus "10"
            // gives 10:25~10:40.
            if (lectureItem.leaveUseFlag.equalsIgnoreCase("Y")) {
                if (!TextUtils.isEmpty(lectureItem.leaveOffsetMinus) && !TextUtils.isEmpty(lectureItem.leaveOffsetPlus)) {
                    if (TextUtils.isDigitsOnly(lectureItem.leaveOffsetMinus) && TextUtils.isDigitsOnly(lectureItem.leaveOffsetPlus)) {
                        e_v1 = Integer.parseInt(lectureItem.leaveOffsetMinus) * 60 * 1000;
                        e_v2 = Integer.parseInt(lectureItem.leaveOffsetPlus) * 60 * 1000;

                        long e_minus = cal2.getTimeInMillis() - e_v1;
                        long e_plus = cal2.getTimeInMillis() + e_v2;

                        // 설정 마무리
                        endRange = context.getString(R.string.attend_end_range_tag)
                                + " " + transFormat.format(new Date(e_minus))
                                + "~" + transFormat.format(new Date(e_plus));
                    }
                }
            }

            // 2.퇴실 ------------------------------------------------------------------------------------------------- END

            thisHolder.firstRangeText.setText(firstRange);
            thisHolder.laterRangeText.setText(laterRange);
            thisHolder.endRangeText.setText(endRange);
        }
    }

    private View inflateRow(int position) {
        View v;
        int layoutresID = getLayoutResId(position);
        LayoutInflater li = LayoutInflater.from(context);
        // A layout id of 0 means a non-zero viewType, which gets a blank View. Inflating with a
        // null root leaves the layout params for bindView to set.
        v = layoutresID == 0 ? new View(context) : li.inflate(layoutresID, null);

        return v;
    }

    private int getLayoutResId(int position) {
        // Only type 0 maps to a layout; every other type returns 0 and gets an empty view.
        int layoutResID = 0;
        int type = this.getItemViewType(position);
        if (type == 0) {
            layoutResID = R.layout.lecture_list_row_cell;
        }
        return layoutResID;
    }

    private RowHolder createHolder(View v, int position) {
        RowHolder rowHolder;
        int type = getItemViewType(position);
        // The type decides the holder class, and it must match what bindView casts to: RowHolder
        // for blank rows, LectureRowHolder for type 0.
        if (type != 0) {
            rowHolder = new RowHolder();
        } else {
            rowHolder = new LectureRowHolder();

            // With no list or a null item, the holder is returned with every view field left null.
            if (lectures == null || lectures.get(position) == null) {
                AppLog.error("수신된 데이터가 없습니다!");
                return rowHolder;
            }

            // The check layout height is set from the item on every bind.
            ((LectureRowHolder) rowHolder).checkLayout = (LinearLayout) v.findViewById(R.id.attendance_lecture_unit_check_ll);

            // 수업명
            ((LectureRowHolder) rowHolder).nameText = (TextView) v.findViewById(R.id.attendance_lecture_unit_name_tv);
            // Y/N state
            ((LectureRowHolder) rowHolder).stateText = (TextView) v.findViewById(R.id.attendance_lecture_state_tv);
            // 위치정보
            ((LectureRowHolder) rowHolder).locationText = (TextView) v.findViewById(R.id.attendance_lecture_location_tv);
            // 시간 표시
            ((LectureRowHolder) rowHolder).timeRangeText = (TextView) v.findViewById(R.id.attendance_lecture_time_range_tv);
            // 버튼 text
            ((LectureRowHolder) rowHolder).firstBtnText = (TextView) v.findViewById(R.id.attendance_first_btn_tv);
            ((LectureRowHolder) rowHolder).endBtnText = (TextView) v.findViewById(R.id.attendance_end_btn_tv);
            // 버튼 layout
            ((LectureRowHolder) rowHolder).firstBtnLayout = (LinearLayout) v.findViewById(R.id.attendance_first_btn_ll);
            ((LectureRowHolder) rowHolder).endBtnLayout = (LinearLayout) v.findViewById(R.id.attendance_end_btn_ll);
            ((LectureRowHolder) rowHolder).viewingBtnLayout = (LinearLayout) v.findViewById(R.id.attendance_viewing_btn_ll);

            // custom layout - expanding mode
            ((LectureRowHolder) rowHolder).expandingLayout = (ExpandingLayout) v.findViewById(R.id.expanding_layout);

            ((LectureRowHolder) rowHolder).firstRangeText = (TextView) v.findViewById(R.id.attend_first_range_tv);
            ((LectureRowHolder) rowHolder).laterRangeText = (TextView) v.findViewById(R.id.attend_later_range_tv);
            ((LectureRowHolder) rowHolder).endRangeText = (TextView) v.findViewById(R.id.attend_end_range_tv);

            // 버튼 icon
            ((LectureRowHolder) rowHolder).firstBtnIcon = (ImageView) v.findViewById(R.id.attendance_first_btn_iv);
            ((LectureRowHolder) rowHolder).endBtnIcon = (ImageView) v.findViewById(R.id.attendance_end_btn_iv);

        }
        // getView stores this holder as the row's tag, and later binds of the recycled row read it
        // back from there.
        return rowHolder;
    }

    /** 출석 및 퇴실 버튼 clicklistener */
    public interface LectureActionListener {
        /**
         * This adapter passes 1 from the attend button and 3 from the leave button.
         */
        void onAttendAction(int buttonType, AttendanceLectureItem item);
        /**
         * Called from the viewing button with the row's item, regardless of its states.
         */
        void onViewingAction(AttendanceLectureItem item);
    }
}
