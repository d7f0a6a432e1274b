/*
 * Stand-in for Google Play services' GCM client (com.google.android.gms.gcm), which no package
 * registry serves. GCM is a push service that can't be had here: this plain stand-in only lets
 * AppController register, handing out a new registration id on each register call. Messages are
 * delivered as the device would, by a com.google.android.c2dm.intent.RECEIVE broadcast.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        return UUID.randomUUID().toString();
    }
}
