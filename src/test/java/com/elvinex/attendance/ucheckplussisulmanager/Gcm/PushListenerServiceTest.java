/*
 * Follows a push notice end to end: register for pushes, deliver a notice to PushListenerService,
 * then check both screens it leads to. The push's extras must show up in the alert screen and in
 * the posted notification. The notification's content intent opens the chooser. The service must
 * also report the notice back to the stub server, with the push id the app has stored.
 */
package com.elvinex.attendance.ucheckplussisulmanager.Gcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplussisulmanager.Activity.PushAlertDialogActivity;
import com.elvinex.attendance.ucheckplussisulmanager.Activity.PushProcessSelectActivity;
import com.elvinex.attendance.ucheckplussisulmanager.AppTest;
import com.elvinex.attendance.ucheckplussisulmanager.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StubServer;
import unnamed.UserDataStore;

public class PushListenerServiceTest extends AppTest {

    private static JsonArray feedback() {
        // StubServer.dump() returns JSON whose "feedback" array collects the push reports the
        // server has received.
        return JsonParser.parseString(StubServer.dump()).getAsJsonObject().getAsJsonArray("feedback");
    }

    @Test
    public void aNoticePushOpensBothPushScreensAndIsReported() {
        login("KALIS", "prof1", "pass1234");
        // The push id must be stored before the push arrives, since the report sent back carries
        // it.
        RegistrationIntentServiceTest.register();
        waitFor(() -> UserDataStore.getInstance(app).getServerSavedGcmToken() != null);

        // "urls" is one comma-separated string: two URLs here, which become two list rows and four
        // chooser items.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "sender")
                .putExtra("title", "휴강 안내").putExtra("message", "오늘 강의는 휴강입니다.")
                .putExtra("urls", "https://portal.example/notice/1,https://portal.example/notice/2").putExtra("notify_no", "7");
        // Google's push service finds the receiver through the manifest
        assertEquals(PushListenerService.class.getName(),
                app.getPackageManager().resolveService(push.setPackage(app.getPackageName()), 0).serviceInfo.name);
        // The service is built and started directly with the push intent, which runs its receive
        // path at once.
        Robolectric.buildService(PushListenerService.class, push).create().startCommand(0, 1);

        // The service's first started activity is the alert screen, which is started here with the
        // exact intent the service built.
        PushAlertDialogActivity alert = start(PushAlertDialogActivity.class, nextStarted());
        assertEquals("휴강 안내", ((TextView) alert.findViewById(R.id.popup_title_tv)).getText().toString());
        assertEquals("오늘 강의는 휴강입니다.", ((TextView) alert.findViewById(R.id.popup_message_tv)).getText().toString());
        assertEquals(2, ((ListView) alert.findViewById(R.id.popup_listview)).getCount());

        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("휴강 안내", shadowOf(posted).getContentTitle());
        // The notification's saved intent targets the chooser, which lists nothing, the app and
        // the two URLs.
        start(PushProcessSelectActivity.class, shadowOf(posted.contentIntent).getSavedIntent());
        assertEquals(4, dialog().getListView().getCount());

        // The report is sent off the main thread, so the test waits until exactly one has arrived.
        waitFor(() -> feedback().size() == 1);
        JsonObject sent = feedback().get(0).getAsJsonObject();
        assertEquals("7", sent.get("notify_no").getAsString());
        assertEquals(UserDataStore.getInstance(app).getServerSavedGcmToken(), sent.get("gcm_id").getAsString());
    }
}
