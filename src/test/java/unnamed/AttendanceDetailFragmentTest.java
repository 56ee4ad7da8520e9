/*
 * Checks the attendance detail screen reached from lecture 101's viewing button and the objection
 * screen reached from one of its records. openDetail fills the detail and records fields, so every
 * test that reads them must call it first. The tall screen lets all six record rows be laid out at
 * once, which makes getChildAt positions match adapter positions. The objection tests cover
 * refusals on the screen and, on success, that the stub server kept the attachment name.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplussisulmanager.Activity.ObjectionActivity;
import com.elvinex.attendance.ucheckplussisulmanager.Activity.ProfAttendViewingDetailActivity;
import com.elvinex.attendance.ucheckplussisulmanager.AppTest;
import com.elvinex.attendance.ucheckplussisulmanager.R;
import com.elvinex.attendance.ucheckplussisulmanager.VO_AttendViewingDetailItem.AttendLectureViewingDetailItem;
import com.elvinex.attendance.ucheckplussisulmanager.VO_AttendViewingDetailItem.AttendViewingDetailItem;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import stubserver.StubServer;

/** The attendance detail of a lecture and the objection to one of its records, on a tall screen. */
@Config(qualifiers = "w400dp-h1400dp")
public class AttendanceDetailFragmentTest extends AppTest {

    /**
     * Both are set only by openDetail and stay null in tests that do not call it.
     */
    private ProfAttendViewingDetailActivity detail;
    private RecyclerView records;

    /** Opens lecture 101's detail from the lecture page's viewing button. */
    private void openDetail() {
        ListView lectures = openLecturePage();
        lectureRow(lectures, 101).findViewById(R.id.attendance_viewing_btn_ll).performClick();
        // The click only records the intent, so the activity is built from it here.
        detail = start(ProfAttendViewingDetailActivity.class, nextStarted());
        records = detail.findViewById(R.id.attendance_viewing_detail_list);
        // Waits until all six records have loaded, then calls AppTest's advance(100) before any
        // row is read.
        waitFor(() -> records.getAdapter().getItemCount() == 6);
        advance(100);
    }

    private String count(int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    /** Taps the row of the record of that week and class, newest week first. */
    private void tapRecord(int row) {
        // getChildAt counts laid-out rows; it matches the record order only while all six fit and
        // the list is not scrolled.
        records.getChildAt(row).findViewById(R.id.attend_viewing_detail_row_ll).performClick();
    }

    @Test
    public void theCountsBlocksAndRowRulesOfTheRecords() {
        openDetail();
        // 6 records in all: 1 attended, 1 late, 2 absent and 2 rest lectures.
        assertEquals("6", count(R.id.attend_viewing_detail_total_cnt_tv));
        assertEquals("1", count(R.id.attend_viewing_detail_attended_cnt_tv));
        assertEquals("1", count(R.id.attend_viewing_detail_lateness_cnt_tv));
        assertEquals("2", count(R.id.attend_viewing_detail_not_attended_cnt_tv));
        assertEquals("2", count(R.id.attend_viewing_detail_rest_lecture_cnt_tv));

        tapRecord(0);                      // week 3, a rest lecture: nothing
        assertNull(ShadowToast.getTextOfLatestToast());
        tapRecord(2);                      // week 2 class 2, absent, objection period over
        assertEquals(app.getString(R.string.attendance_list_expired_error), ShadowToast.getTextOfLatestToast());
        tapRecord(5);                      // week 1 class 1, attended without objection
        assertEquals(app.getString(R.string.attendance_list_error), ShadowToast.getTextOfLatestToast());
        tapRecord(3);                      // week 2 class 1, absent
        // Only the absent record still open to objection starts ObjectionActivity, carrying the
        // record as LEC_DETAIL_ITEM.
        Intent objection = nextStarted();
        assertEquals(ObjectionActivity.class.getName(), objection.getComponent().getClassName());
        assertEquals(2, ((AttendLectureViewingDetailItem) objection.getParcelableExtra("LEC_DETAIL_ITEM")).weekNumber);

        // The not-attended block narrows the list to its 2 records and shows its hint as a toast.
        detail.findViewById(R.id.attend_viewing_detail_not_attended_block_ll).performClick();
        assertEquals(2, records.getAdapter().getItemCount());
        assertEquals(app.getString(R.string.attend_viewing_detail_subj_not_attended_hint), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRecycledRowShowsNoStateOfTheRecordBefore() {
        // One holder is bound first to an attended record, then to one with an empty state, which
        // must clear the text and left drawable the first bind set.
        AttendLectureViewingDetailItem attended = new AttendLectureViewingDetailItem();
        attended.attendState = "1";
        attended.objectionState = "0";
        AttendLectureViewingDetailItem unknown = new AttendLectureViewingDetailItem();
        unknown.attendState = "";
        unknown.objectionState = "0";
        AttendListAdapter adapter = new AttendListAdapter(app, new ArrayList<AttendViewingDetailItem>(Arrays.asList(attended, unknown)));

        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        TextView state = row.itemView.findViewById(R.id.attend_viewing_detail_attend_state_tv);
        assertEquals("", state.getText().toString());
        // Index 0 of getCompoundDrawables is the left drawable.
        assertNull(state.getCompoundDrawables()[0]);
    }

    @Test
    public void anObjectionWithoutItsRecordClosesWithAMessage() {
        // An intent with no record makes the screen finish at once with a no_data toast.
        ObjectionActivity activity = start(ObjectionActivity.class, new Intent(app, ObjectionActivity.class));
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anObjectionNeedsAReasonAndIsSentWithItsAttachment() {
        openDetail();
        tapRecord(3);
        ObjectionActivity activity = start(ObjectionActivity.class, nextStarted());

        // Sending with no reason chosen is refused by a toast.
        activity.findViewById(R.id.objection_send_btn).performClick();
        assertEquals(app.getString(R.string.objection_reason_empty), ShadowToast.getTextOfLatestToast());

        ((Spinner) activity.findViewById(R.id.objection_reason_spinner)).setSelection(1);
        // With the reason spinner set to entry 1 just above, the file pick result for request code
        // 1818 is handed in directly, and the attachment shows as evidence.jpg.
        activity.onActivityResult(1818, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/evidence.jpg")));
        assertEquals("evidence.jpg", ((TextView) activity.findViewById(R.id.objection_attach_tv)).getText().toString());
        activity.findViewById(R.id.objection_send_btn).performClick();

        // Pressing OK on the success dialog closes the screen.
        press(dialogTitled(app.getString(R.string.success)), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // dump holds the objections Api stored from the request fields, token removed, so the
        // attachment name must have reached the server.
        assertTrue(StubServer.dump().contains("\"attach_nm\":\"evidence.jpg\""));
    }
}
