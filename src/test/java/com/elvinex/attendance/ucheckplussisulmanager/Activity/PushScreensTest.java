/*
 * Drives the two screens a push notice can open, each started directly with a hand-built Intent
 * rather than from a real push. The alert screen reads the TITLE, MESSAGE and URLS extras, lists
 * the URLs, opens a tapped one and then finishes. The chooser screen offers its choices in a
 * dialog, or goes straight to IntroActivity when no URLS extra is given. Every check of what a
 * screen launched reads the queue of started activities through nextStarted().
 */
package com.elvinex.attendance.ucheckplussisulmanager.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplussisulmanager.AppTest;
import com.elvinex.attendance.ucheckplussisulmanager.R;

import org.junit.Test;

/** The two screens a push notice opens. */
public class PushScreensTest extends AppTest {

    /**
     * Two URLs, so a list position maps straight onto an index here: position 1 is URLS[1].
     */
    private static final String[] URLS = {"https://portal.example/notice/1", "https://portal.example/notice/2"};

    @Test
    public void theAlertShowsTheNoticeAndOpensATappedUrl() {
        // All three extras are set, so the title, message and list paths are all exercised.
        PushAlertDialogActivity alert = start(PushAlertDialogActivity.class, new Intent(app, PushAlertDialogActivity.class)
                .putExtra("TITLE", "휴강 안내").putExtra("MESSAGE", "오늘 강의는 휴강입니다.").putExtra("URLS", URLS));
        assertEquals("휴강 안내", ((TextView) alert.findViewById(R.id.popup_title_tv)).getText().toString());
        assertEquals("오늘 강의는 휴강입니다.", ((TextView) alert.findViewById(R.id.popup_message_tv)).getText().toString());

        ListView urls = alert.findViewById(R.id.popup_listview);
        // Clicking position 1 must produce an ACTION_VIEW intent whose data is URLS[1], proving
        // the URL comes from the clicked position and not from a fixed entry.
        urls.performItemClick(urls.getChildAt(1), 1, 1);
        Intent open = nextStarted();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(URLS[1], open.getDataString());
        assertTrue(alert.isFinishing());
    }

    @Test
    public void withoutUrlsTheAlertHidesTheListAndConfirmCloses() {
        PushAlertDialogActivity alert = start(PushAlertDialogActivity.class, new Intent(app, PushAlertDialogActivity.class)
                .putExtra("TITLE", "공지").putExtra("MESSAGE", "내용"));
        // With no URLS extra at all, the list is expected to be GONE rather than shown empty.
        assertEquals(View.GONE, alert.findViewById(R.id.popup_listview).getVisibility());
        alert.findViewById(R.id.popup_confirm_btn).performClick();
        assertTrue(alert.isFinishing());
    }

    @Test
    public void theChooserOffersNothingTheAppOrEachUrl() {
        PushProcessSelectActivity select = start(PushProcessSelectActivity.class, new Intent(app, PushProcessSelectActivity.class).putExtra("URLS", URLS));
        // Four entries for two URLs: nothing, the app, then one per URL, so index 2 is URLS[0] and
        // index 3 is URLS[1].
        assertEquals(4, dialog().getListView().getCount());

        // Item 3 is the last URL, which the next check confirms through the opened data string.
        shadowOf(dialog()).clickOnItem(3);
        assertEquals(URLS[1], nextStarted().getDataString());
        assertTrue(select.isFinishing());
    }

    @Test
    public void withoutUrlsTheAppStarts() {
        PushProcessSelectActivity select = start(PushProcessSelectActivity.class, new Intent(app, PushProcessSelectActivity.class));
        Intent next = nextStarted();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        // Only the two task flags are masked out and compared, so any other flags the screen adds
        // do not break the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(select.isFinishing());
    }
}
