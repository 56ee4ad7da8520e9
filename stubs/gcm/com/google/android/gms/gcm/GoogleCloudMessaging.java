/*
 * Stand-in for Google Cloud Messaging, which can't be had here: only the scope under which
 * InstanceID (the other stand-in) hands out push registration ids.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
