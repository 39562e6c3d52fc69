/*
 * Stand-in for Google Play services' WearableListenerService: a started service that the link's
 * listeners are registered from. It is not bound.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
