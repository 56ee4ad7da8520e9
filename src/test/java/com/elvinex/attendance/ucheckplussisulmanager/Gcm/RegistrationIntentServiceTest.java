/*
 * Checks that the push id is sent to the server only while the app has no record that the server
 * already holds it. register() runs RegistrationIntentService's work directly on the test thread,
 * with a null intent.
 */
package com.elvinex.attendance.ucheckplussisulmanager.Gcm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvinex.attendance.ucheckplussisulmanager.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StubServer;
import unnamed.UserDataStore;

public class RegistrationIntentServiceTest extends AppTest {

    static void register() {
        Robolectric.buildIntentService(RegistrationIntentService.class).create().get().onHandleIntent(null);
    }

    @Test
    public void theIdIsSentOnlyWhileTheServerDoesNotHoldIt() throws InterruptedException {
        login("KALIS", "prof1", "pass1234");
        register();
        waitFor(() -> UserDataStore.getInstance(app).getServerSavedGcmToken() != null);
        String gcmId = UserDataStore.getInstance(app).getServerSavedGcmToken();
        // The first registration must reach the server carrying the same id the app then stored.
        assertTrue(StubServer.dump().contains("\"gcm_id\":\"" + gcmId + "\""));

        // the server forgets the id and takes a new login; only the app's record that it holds the
        // id keeps it from being sent again
        StubServer.reset();
        login("KALIS", "prof1", "pass1234");
        UserDataStore.getInstance(app).setServerSavedGcmToken(gcmId);
        // With the stored record set, registering again must send nothing. The test sleeps a fixed
        // second because the absence of a request cannot be waited for.
        register();
        Thread.sleep(1000);
        assertFalse(StubServer.dump().contains(gcmId));
    }
}
