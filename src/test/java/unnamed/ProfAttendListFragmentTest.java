/*
 * Checks the professor's lecture list page that AppTest opens: rows ordered by start time, a row
 * expanding on tap, the attend and viewing buttons, view recycling in LectureListAdapter, and what
 * an invalid token does. Some tests change an item's fields in place between clicks to reach
 * another branch without reloading the page.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplussisulmanager.Activity.ProfAttendViewingDetailActivity;
import com.elvinex.attendance.ucheckplussisulmanager.Activity.ProfSettingActivity;
import com.elvinex.attendance.ucheckplussisulmanager.AppTest;
import com.elvinex.attendance.ucheckplussisulmanager.R;
import com.elvinex.attendance.ucheckplussisulmanager.VO_LectureList.AttendanceLectureItem;
import com.elvinex.attendance.ucheckplussisulmanager.VO_LectureList.LectureItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

public class ProfAttendListFragmentTest extends AppTest {

    @Test
    public void todaysLecturesAreSortedByStartAndATapExpandsTheirTimeRanges() {
        ListView lectures = openLecturePage();
        // Rows are expected in start order: 102, then 101, then 103.
        assertEquals(102, ((AttendanceLectureItem) lectures.getItemAtPosition(0)).lectureNo);
        assertEquals(101, ((AttendanceLectureItem) lectures.getItemAtPosition(1)).lectureNo);
        assertEquals(103, ((AttendanceLectureItem) lectures.getItemAtPosition(2)).lectureNo);

        // Clicks position 1, lecture 101, then gives the expansion AppTest's advance(100) before
        // its range texts are read.
        lectures.performItemClick(lectures.getChildAt(1), 1, 1);
        advance(100);
        View row = lectureRow(lectures, 101);
        assertEquals(View.VISIBLE, row.findViewById(R.id.expanding_layout).getVisibility());
        String attendRange = ((TextView) row.findViewById(R.id.attend_first_range_tv)).getText().toString();
        assertTrue(attendRange.startsWith(app.getString(R.string.attend_first_range_tag)));
        assertTrue(((TextView) row.findViewById(R.id.attend_end_range_tv)).getText().length() > 0);
    }

    @Test
    public void theButtonsOpenTheCheckOnlyWhileNotDoneAndTheViewingOpensTheDetail() {
        ListView lectures = openLecturePage();
        View row = lectureRow(lectures, 103);

        // Lecture 103 still opens the check dialog; the dialog itself shows the refusal, as
        // AttendanceCheckDialogTest checks.
        row.findViewById(R.id.attendance_first_btn_ll).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AttendanceCheckDialog);
        // Dismissed so it does not stay showing during the next click.
        ShadowDialog.getLatestDialog().dismiss();

        ((AttendanceLectureItem) lectures.getItemAtPosition(2)).attendState = "1";
        // With lecture 103's attendState set to "1" just above, the same button only toasts
        // already_attended and opens no dialog.
        row.findViewById(R.id.attendance_first_btn_ll).performClick();
        assertEquals(app.getString(R.string.already_attended), ShadowToast.getTextOfLatestToast());

        row.findViewById(R.id.attendance_viewing_btn_ll).performClick();
        Intent viewing = nextStarted();
        assertEquals(ProfAttendViewingDetailActivity.class.getName(), viewing.getComponent().getClassName());
        // The viewing intent carries the lecture as LEC_ITEM.
        assertEquals(103, ((AttendanceLectureItem) viewing.getParcelableExtra("LEC_ITEM")).lectureNo);
    }

    /**
     * A lecture that allows attendance but no leave; only attendState differs between calls.
     */
    private static AttendanceLectureItem lecture(String attendState) {
        AttendanceLectureItem lecture = new AttendanceLectureItem();
        lecture.startTime = "09:00";
        lecture.endTime = "09:50";
        lecture.useFlag = "Y";
        lecture.leaveUseFlag = "N";
        lecture.attendState = attendState;
        return lecture;
    }

    @Test
    public void aRecycledRowShowsItsOwnLectureAndOtherRowTypesAreKeptApart() {
        LectureItem other = new LectureItem();
        other.viewType = 1;
        // The third item is a plain LectureItem with viewType 1, a different row type from the two
        // lectures.
        LectureListAdapter adapter = new LectureListAdapter(app, new ArrayList<>(Arrays.asList(lecture("1"), lecture(""), other)));
        FrameLayout parent = new FrameLayout(app);

        // The row made for an attended lecture is reused for position 1, whose empty attendState
        // must bring back the plain attend icon.
        View row = adapter.getView(0, null, parent);
        adapter.getView(1, row, parent);
        ImageView icon = row.findViewById(R.id.attendance_first_btn_iv);
        assertEquals(R.drawable.attend_first_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());

        assertNotNull(adapter.getView(2, null, parent));
        // ListView's recycler needs each type index below getViewTypeCount; a higher one would
        // overrun its scrap lists.
        assertTrue(adapter.getItemViewType(2) < adapter.getViewTypeCount());
    }

    @Test
    public void anInvalidTokenSendsTheUserToSettings() {
        ListView lectures = openLecturePage();
        // The token is replaced after loading, so only the refresh below meets it.
        LoginSession.getInstance().setLoginToken("EXPIRED");
        // The fragment is found among the activity's fragments by class.
        for (androidx.fragment.app.Fragment page : ((ProfSettingActivity) lectures.getContext()).getSupportFragmentManager().getFragments()) {
            if (page instanceof ProfAttendListFragment) {
                ((ProfAttendListFragment) page).refreshList();
            }
        }

        // The session's token is cleared on the error, and the next started screen is
        // ProfSettingActivity.
        waitFor(() -> LoginSession.getInstance().getLoginToken() == null);
        assertEquals(ProfSettingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
