/*
 * Turns each incoming push into three steps, in this order. It starts the alert screen at once,
 * then posts a notification whose tap opens the choice screen, and, when the push carries a notice
 * number, reports receipt to the stored customer server. The comma-split URL list is the one value
 * both screens receive. Nothing is kept between messages.
 */
package com.elvinex.attendance.ucheckplussisulmanager.Gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.elvinex.attendance.ucheckplussisulmanager.Activity.PushAlertDialogActivity;
import com.elvinex.attendance.ucheckplussisulmanager.Activity.PushProcessSelectActivity;
import com.elvinex.attendance.ucheckplussisulmanager.R;

import unnamed.PushNotifier;
import unnamed.UserDataStore;

/**
 * Receives a push: opens the push alert, posts a notification whose tap opens the push choices,
 * and, for a notice, sends the feedback to the customer's server of the stored session. The
 * message carries "title", "message", "urls" (comma-separated) and, for a notice, "notify_no".
 */
public class PushListenerService extends GcmListenerService {

    /**
     * The channel is created and the notification is built with this same id; from Android 8.0 a
     * notification posted to a channel that does not exist is not shown.
     */
    private static final String CHANNEL_ID = "push";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String title = data.getString("title");
        String message = data.getString("message");
        String urls = data.getString("urls");
        // An absent or empty "urls" gives null, not an empty array. "a,b," splits into two
        // entries, because split drops trailing empty strings.
        String[] urlList = TextUtils.isEmpty(urls) ? null : urls.split(",");
        String notifyNo = data.getString("notify_no");

        Intent alert = new Intent(this, PushAlertDialogActivity.class);
        // A service has no activity task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        alert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        alert.putExtra("TITLE", title);
        alert.putExtra("MESSAGE", message);
        alert.putExtra("URLS", urlList);
        startActivity(alert);

        Intent select = new Intent(this, PushProcessSelectActivity.class);
        select.putExtra("URLS", urlList);
        // Request code 0 with FLAG_UPDATE_CURRENT means each push rewrites the extras of the same
        // pending intent. Android 12 and later require FLAG_IMMUTABLE or FLAG_MUTABLE on every
        // pending intent.
        PendingIntent tap = PendingIntent.getActivity(this, 0, select,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not reset the user's settings for it, so
            // calling this on every message only makes sure the channel is there.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Every push uses notification id 0, so a new push replaces the previous notification;
        // auto-cancel removes it once tapped.
        manager.notify(0, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build());

        // Feedback is sent only for pushes with a notice number. It goes to the server URL and
        // push token kept in UserDataStore.
        if (!TextUtils.isEmpty(notifyNo)) {
            UserDataStore store = UserDataStore.getInstance(this);
            new PushNotifier(this).sendNotifyFeedback(store.getCustomerUrl() + "/sacApp2/notifyFeedback.do",
                    notifyNo, store.getServerSavedGcmToken());
        }
    }
}
