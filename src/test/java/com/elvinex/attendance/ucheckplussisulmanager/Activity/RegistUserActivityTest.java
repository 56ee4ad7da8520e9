/*
 * Exercises the login screen: a successful login, a stored home URL containing percent escapes, a
 * refused password, and the local checks made before any request. A success must put the same
 * values into three places: LoginSession, UserDataStore, and the account row read back from
 * user_token_list. Failures must leave that table empty. submit() relies on the spinner's default
 * selection being the seeded customer.
 */
package com.elvinex.attendance.ucheckplussisulmanager.Activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.elvinex.attendance.ucheckplussisulmanager.AppTest;
import com.elvinex.attendance.ucheckplussisulmanager.R;
import com.elvinex.attendance.ucheckplussisulmanager.VO_SwitchingList.ProfSwitchingItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import unnamed.LoginSession;
import unnamed.UserDataStore;

public class RegistUserActivityTest extends AppTest {

    /** Logs in as prof1 of the seeded customer with the given password. */
    private void submit(String password) {
        // No spinner selection is made here, so the login goes to whichever customer the screen
        // selects by default.
        RegistUserActivity regist = start(RegistUserActivity.class, new Intent(app, RegistUserActivity.class));
        ((EditText) regist.findViewById(R.id.id_input_et)).setText("prof1");
        ((EditText) regist.findViewById(R.id.password_input_et)).setText(password);
        regist.findViewById(R.id.login_btn).performClick();
    }

    @Test
    public void loginStoresTheAccountUnderItsNamesAndOpensTheWebSession() {
        submit("pass1234");
        // Confirming the success dialog is what launches the web session screen, checked on the
        // next line.
        press(dialogTitled(app.getString(R.string.success)), android.app.AlertDialog.BUTTON_POSITIVE);

        assertEquals(SitinWebViewActivity.class.getName(), nextStarted().getComponent().getClassName());
        LoginSession session = LoginSession.getInstance();
        UserDataStore store = UserDataStore.getInstance(app);
        ProfSwitchingItem row = account(accounts(), "P1001");
        // The stub server issues 32-character tokens, and the same token must reach all three
        // stores.
        assertEquals(32, session.getLoginToken().length());
        assertEquals(session.getLoginToken(), store.getToken());
        assertEquals(session.getLoginToken(), row.loginToken);
        // Each row lists the expected value first, then the session, the store and the database
        // copy. For example, "prof1" must come back from getUserId() in all three places.
        for (String[] value : new String[][] {
                {"KALIS", session.getCustomerCode(), store.getCustomerCode(), row.customerCode},
                {"https://portal.example/sac", session.getCustomerUrl(), store.getCustomerUrl(), row.customerUrl},
                {"https://portal.example", session.getHomeUrl(), store.getHomeUrl(), row.homeUrl},
                {"P1001", session.getUserNo(), store.getUserNo(), row.userNo},
                {"김교수", session.getUserName(), store.getUserName(), row.userName},
                {"prof1", session.getUserId(), store.getUserId(), row.userId}}) {
            assertEquals(value[0], value[1]);
            assertEquals(value[0], value[2]);
            assertEquals(value[0], value[3]);
        }
    }

    @Test
    public void aHomeUrlWithAPercentSignIsStored() {
        login("CAMPUS", "prof2", "pass5678");
        assertEquals("https://campus.example/%ED%99%88", account(accounts(), "P2001").homeUrl);
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() {
        submit("wrong");

        // The failed login answers on a background thread, so the test waits for the toast instead
        // of checking it at once.
        waitFor(() -> app.getString(R.string.error_api_login_failed).equals(ShadowToast.getTextOfLatestToast()));
        // A refused login must store no account.
        assertEquals(0, accounts().size());
    }

    @Test
    public void noCustomerThenAnEmptyIdThenAnEmptyPasswordAreRefused() {
        RegistUserActivity regist = start(RegistUserActivity.class, new Intent(app, RegistUserActivity.class));
        ((Spinner) regist.findViewById(R.id.univ_select_spinner)).setSelection(0);
        waitFor(() -> true);
        regist.findViewById(R.id.login_btn).performClick();
        // The checks run in order (customer, then id, then password), and each click reports only
        // the first one that fails.
        assertEquals(app.getString(R.string.select_univ_warning), ShadowToast.getTextOfLatestToast());

        ((Spinner) regist.findViewById(R.id.univ_select_spinner)).setSelection(1);
        // With a customer now chosen and the id still empty, the next refusal must come from the
        // id check.
        waitFor(() -> true);
        regist.findViewById(R.id.login_btn).performClick();
        assertEquals(app.getString(R.string.id_warning), ShadowToast.getTextOfLatestToast());

        ((EditText) regist.findViewById(R.id.id_input_et)).setText("prof1");
        regist.findViewById(R.id.login_btn).performClick();
        // The id is filled but the password is still empty, so only the password check is left to
        // fail.
        assertEquals(app.getString(R.string.pw_warning), ShadowToast.getTextOfLatestToast());
    }
}
