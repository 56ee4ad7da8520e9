package com.elvinex.attendance.ucheckplussisulmanager.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.elvinex.attendance.ucheckplussisulmanager.AppTest;
import com.elvinex.attendance.ucheckplussisulmanager.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import unnamed.LoginSession;
import unnamed.UserDataStore;

public class SitinWebViewActivityTest extends AppTest {

    /**
     * Both fields are set only by openWebSession(), so tests that use page must call it first.
     */
    private SitinWebViewActivity activity;
    private WebView page;

    /** Logs in, opens the web session and waits for the home page to load. */
    private String openWebSession() {
        login("KALIS", "prof1", "pass1234");
        // The login token is read before the screen starts, because the screen replaces it with a
        // refreshed one.
        String loginToken = LoginSession.getInstance().getLoginToken();
        activity = start(SitinWebViewActivity.class, new Intent(app, SitinWebViewActivity.class));
        // The WebView appears and loads only after the refresh answers, so the test waits for both
        // the view and a first loaded URL.
        waitFor(() -> activity.findViewById(R.id.fragment_webview) != null
                && ((ShadowWebView) shadowOf((WebView) activity.findViewById(R.id.fragment_webview))).getLastLoadedUrl() != null);
        page = activity.findViewById(R.id.fragment_webview);
        return loginToken;
    }

    /** The page asks the app for something through a ucheck:// link. */
    private void pageAsks(String url) {
        // shouldOverrideUrlLoading is called directly, and the looper is then idled once to run
        // what the command posted.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        waitFor(() -> true);
    }

    @Test
    public void theTokenIsRefreshedAndTheHomePageLoadedWithIt() {
        String loginToken = openWebSession();

        String token = LoginSession.getInstance().getLoginToken();
        // A different token proves the screen fetched a new one instead of reusing the login
        // token.
        assertNotEquals(loginToken, token);
        assertEquals(token, UserDataStore.getInstance(app).getToken());
        assertEquals(token, account(accounts(), "P1001").loginToken);
        assertEquals("예시기관", LoginSession.getInstance().getCustomerName());
        assertEquals("https://portal.example?from=app", shadowOf(page).getLastLoadedUrl());

        // Reporting the page as finished is what triggers the token hand-over to the page.
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://portal.example/?from=app");
        waitFor(() -> shadowOf(page).getLastEvaluatedJavascript() != null);
        // The page receives the refreshed token, not the login one.
        assertEquals("javascript:setUserLoginToken('" + token + "')", shadowOf(page).getLastEvaluatedJavascript());
    }

    @Test
    public void thePagesCommandsOpenPagesScreensAndCalls() {
        openWebSession();

        pageAsks("ucheck://requestPage?pageType=web&nextPage=https%3A%2F%2Fportal.example%2Fnotice");
        assertEquals("https://portal.example/notice?from=app", shadowOf(page).getLastLoadedUrl());

        pageAsks("ucheck://session?order=validtoken");
        assertEquals(app.getString(R.string.login_successfully), ShadowToast.getTextOfLatestToast());

        pageAsks("ucheck://requestAction?actionType=call&param=010-1234-5678");
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The dashes are stripped from the number: "010-1234-5678" is dialled as "01012345678".
        assertEquals("01012345678", call.getDataString());

        pageAsks("ucheck://requestPage?pageType=app&nextPage=ptp");
        // App pages are opened only after a confirmation dialog titled dialog_tag; "ptp" leads to
        // BLEAdvertiseModeActivity.
        press(dialogTitled(app.getString(R.string.dialog_tag)), AlertDialog.BUTTON_POSITIVE);
        assertEquals(BLEAdvertiseModeActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The back key is handed to the page, which is told to go back through setHistoryBack()
        // instead of the screen closing.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> "javascript:setHistoryBack()".equals(shadowOf(page).getLastEvaluatedJavascript()));

        pageAsks("ucheck://requestPage?pageType=app&nextPage=setting");
        AlertDialog setting = dialogTitled(app.getString(R.string.dialog_tag));
        // The "setting" page shows the pref_btn_warn_tag warning in the same confirmation dialog.
        assertEquals(app.getString(R.string.pref_btn_warn_tag), shadowOf(setting).getMessage());
        press(setting, AlertDialog.BUTTON_POSITIVE);
        assertEquals(ProfSettingActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Leaving for settings also finishes the web screen, unlike the "ptp" case.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPopupLinkThatNoAppOpensIsLeftAlone() {
        openWebSession();
        WebView.WebViewTransport transport = page.new WebViewTransport();
        // The popup is requested through onCreateWindow, and the new WebView comes back in the
        // transport carried by the message.
        shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        WebView popup = transport.getWebView();
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // the market link below has no handler.
        shadowOf(app).checkActivities(true);

        // The popup's client still reports the link as handled, and the screen stays open.
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "market://details?id=example.viewer"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aRefreshWithNoCustomerCodeLogsOutWithoutOpeningTheWebSession() {
        login("KALIS", "prof1", "pass1234");
        // An empty customer code makes the refresh log out before any request is made.
        LoginSession.getInstance().setCustomerCode("");
        activity = start(SitinWebViewActivity.class, new Intent(app, SitinWebViewActivity.class));

        waitFor(() -> activity.isFinishing());
        assertEquals(ProfSettingActivity.class.getName(), nextStarted().getComponent().getClassName());
        // No service is started and no toast is shown on this path; it only moves to settings.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void anInvalidTokenLogsOutAndDeletesTheAccount() {
        openWebSession();

        // The invalidtoken command drops the stored account and clears the session token, then
        // shows a toast and moves to settings.
        pageAsks("ucheck://session?order=invalidtoken");
        assertEquals(app.getString(R.string.invalid_token_msg), ShadowToast.getTextOfLatestToast());
        assertNull(account(accounts(), "P1001"));
        assertNull(LoginSession.getInstance().getLoginToken());
        assertEquals(ProfSettingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
