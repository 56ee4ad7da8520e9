/*
 * Drives ProfSettingActivity's account list with Robolectric. Accounts are logged in through
 * AppTest helpers, the row for a user number is found, its buttons are clicked and the dialogs are
 * confirmed. Each test then checks what the click changed in LoginSession, UserDataStore and the
 * stored accounts, and which activity was started next.
 */
package com.elvinex.attendance.ucheckplussisulmanager.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplussisulmanager.AppTest;
import com.elvinex.attendance.ucheckplussisulmanager.R;
import com.elvinex.attendance.ucheckplussisulmanager.VO_SwitchingList.ProfSwitchingItem;

import org.junit.Test;

import unnamed.LoginSession;
import unnamed.UserDataStore;

/** The accounts page, the first settings page. */
public class AccountsTest extends AppTest {

    /**
     * Starts a fresh settings activity through AppTest.start, after the test has logged in.
     */
    private ProfSettingActivity settings() {
        return start(ProfSettingActivity.class, new Intent(app, ProfSettingActivity.class));
    }

    /** The row that shows the given user number. */
    private View row(ProfSettingActivity activity, String userNo) {
        RecyclerView list = activity.findViewById(R.id.prof_switching_lv);
        // Only attached child views are searched, so the result is null for a user number that is
        // not currently laid out or not in the list.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (userNo.contentEquals(((android.widget.TextView) row.findViewById(R.id.switching_user_no_tv)).getText())) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void swappingSetsTheSessionAndStoreFromTheRowAndOpensTheWebSession() {
        login("KALIS", "prof1", "pass1234");
        login("CAMPUS", "prof2", "pass5678");
        ProfSettingActivity activity = settings();
        // After two logins the later one, P2001, is marked current and P1001 is not.
        assertEquals(View.VISIBLE, row(activity, "P2001").findViewById(R.id.switch_current_pos_iv).getVisibility());
        assertEquals(View.GONE, row(activity, "P1001").findViewById(R.id.switch_current_pos_iv).getVisibility());

        row(activity, "P1001").findViewById(R.id.switching_swap_btn).performClick();
        AlertDialog confirm = dialogTitled(app.getString(R.string.dialog_tag));
        // The confirmation names the account's customer and user number through the
        // switching_swap_confirm_tag format.
        assertEquals(String.format(app.getString(R.string.switching_swap_confirm_tag), "예시기관", "P1001"), shadowOf(confirm).getMessage());
        press(confirm, AlertDialog.BUTTON_POSITIVE);

        ProfSwitchingItem prof1 = account(accounts(), "P1001");
        LoginSession session = LoginSession.getInstance();
        UserDataStore store = UserDataStore.getInstance(app);
        // Each row holds the expected value, then the same field from the session and from the
        // store, so the swap must update both the in-memory session and the persisted store to the
        // chosen account.
        for (String[] value : new String[][] {
                {prof1.loginToken, session.getLoginToken(), store.getToken()},
                {"KALIS", session.getCustomerCode(), store.getCustomerCode()},
                {"https://portal.example/sac", session.getCustomerUrl(), store.getCustomerUrl()},
                {"https://portal.example", session.getHomeUrl(), store.getHomeUrl()},
                {"P1001", session.getUserNo(), store.getUserNo()},
                {"김교수", session.getUserName(), store.getUserName()}}) {
            assertEquals(value[0], value[1]);
            assertEquals(value[0], value[2]);
        }
        assertEquals(SitinWebViewActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void deletingTheLastAccountAfterConfirmingOpensRegistration() {
        login("KALIS", "prof1", "pass1234");
        ProfSettingActivity activity = settings();

        row(activity, "P1001").findViewById(R.id.switching_del_btn).performClick();
        press(dialogTitled(app.getString(R.string.dialog_tag)), AlertDialog.BUTTON_POSITIVE);
        assertNull(account(accounts(), "P1001"));
        assertEquals(RegistUserActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addingAnAccountAsksThenOpensRegistration() {
        login("KALIS", "prof1", "pass1234");
        ProfSettingActivity activity = settings();

        activity.findViewById(R.id.prof_user_add_rl).performClick();
        press(dialogTitled(app.getString(R.string.dialog_tag)), AlertDialog.BUTTON_POSITIVE);
        assertEquals(RegistUserActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
