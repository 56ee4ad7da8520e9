package com.elvinex.attendance.ucheckplussisulmanager.Gcm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvinex.attendance.ucheckplussisulmanager.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StubServer;
import unnamed.PushNotifier;
import unnamed.UserDataStore;

public class RegistrationIntentServiceTest extends AppTest {

    private void register() {
        Robolectric.buildIntentService(RegistrationIntentService.class).create().get().onHandleIntent(null);
    }

    @Test
    public void theIdIsSentOnceAndNoticeFeedbackPosted() {
        login("KALIS", "prof1", "pass1234");
        register();
        waitFor(() -> UserDataStore.getInstance(app).getServerSavedGcmToken() != null);
        String gcmId = UserDataStore.getInstance(app).getServerSavedGcmToken();
        assertTrue(StubServer.dump().contains("\"gcm_id\":\"" + gcmId + "\""));

        StubServer.reset();
        register();
        waitFor(() -> true);
        assertFalse(StubServer.dump().contains(gcmId));

        new PushNotifier(app).sendNotifyFeedback("https://portal.example/sac/sacApp2/notifyFeedback.do", "1", gcmId);
        waitFor(() -> StubServer.dump().contains(gcmId));
    }
}
