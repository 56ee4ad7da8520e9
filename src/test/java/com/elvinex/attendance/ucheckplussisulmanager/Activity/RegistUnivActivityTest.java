/*
 * Checks the customer search on the registration list and the hand-over to the login screen. The
 * list fills from the stub server and holds two entries. Typing filters it and colours the
 * matching part of the English name. Picking a row finishes the search screen, and a freshly
 * opened RegistUserActivity then offers that customer last in its spinner.
 */
package com.elvinex.attendance.ucheckplussisulmanager.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplussisulmanager.AppTest;
import com.elvinex.attendance.ucheckplussisulmanager.R;
import com.elvinex.attendance.ucheckplussisulmanager.VO_UnivList.UnivItemRegistUnivListItem;

import org.junit.Test;

public class RegistUnivActivityTest extends AppTest {

    @Test
    public void theSearchHighlightsAndThePickedCustomerIsOfferedToRegistration() {
        RegistUnivActivity activity = start(RegistUnivActivity.class, new Intent(app, RegistUnivActivity.class));
        RecyclerView list = activity.findViewById(R.id.regist_univ_rv);
        // The list is filled from the stub server off the main thread, so the test waits until
        // both seeded entries have arrived.
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        ((EditText) activity.findViewById(R.id.regist_univ_search_et)).setText("CAMP");
        // The filter result is only expected after 100 ms of looper time has passed.
        advance(100);
        // "CAMP" leaves exactly one of the two entries.
        assertEquals(1, list.getAdapter().getItemCount());
        TextView engName = list.getChildAt(0).findViewById(R.id.regist_univ_eng_name_tv);
        Spanned highlighted = (Spanned) engName.getText();
        // The match is case-insensitive: "CAMP" colours the four characters "Camp" in the English
        // name, and the first ForegroundColorSpan must cover exactly those.
        ForegroundColorSpan span = highlighted.getSpans(0, highlighted.length(), ForegroundColorSpan.class)[0];
        assertEquals("Camp", highlighted.subSequence(highlighted.getSpanStart(span), highlighted.getSpanEnd(span)).toString());

        // Tapping the row's cell layout, not the row view itself, is what picks the customer.
        list.getChildAt(0).findViewById(R.id.regist_univ_cell_ll).performClick();
        assertTrue(activity.isFinishing());
        RegistUserActivity regist = start(RegistUserActivity.class, new Intent(app, RegistUserActivity.class));
        Spinner customers = regist.findViewById(R.id.univ_select_spinner);
        // The picked customer must be the spinner's last item. Its code "CAMPUS" is also the code
        // that login() treats as the non-seeded customer.
        assertEquals("CAMPUS", ((UnivItemRegistUnivListItem) customers.getItemAtPosition(customers.getCount() - 1)).univCode);
    }
}
