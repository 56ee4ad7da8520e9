/*
 * Runs on IntentService's worker thread, so the blocking token request cannot stall the UI. It
 * registers the token through PushNotifier only when the token is non-empty and differs from the
 * one recorded as saved on the server.
 */
package com.elvinex.attendance.ucheckplussisulmanager.Gcm;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.elvinex.attendance.ucheckplussisulmanager.R;

import java.io.IOException;

import unnamed.AppLog;
import unnamed.LoginSession;
import unnamed.PushNotifier;
import unnamed.UserDataStore;

/**
 * Gets this install's push registration id and hands it to the customer's server when it differs
 * from the one the server has.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String gcmId = InstanceID.getInstance(this).getToken(getString(R.string.gcm_sender_id), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            // Comparing with the server-saved token skips the network call when nothing has
            // changed.
            if (!TextUtils.isEmpty(gcmId) && !gcmId.equals(UserDataStore.getInstance(this).getServerSavedGcmToken())) {
                LoginSession session = LoginSession.getInstance();
                new PushNotifier(this).registerGcmId(session.getCustomerUrl(), session.getLoginToken(), gcmId);
            }
        } catch (IOException e) {
            // Only an IOException is caught here; it is logged, and this method makes no retry.
            AppLog.error("push registration failed : " + e.getMessage());
        }
    }
}
