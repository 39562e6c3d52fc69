/*
 * Stand-in for Google Play services' Wearable entry point (the real data layer needs the Play
 * services app and a paired watch): one in-process link between the phone service and the watch
 * face of this application.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class Wearable {
    public static final Api API = new Api();
    public static final DataApi DataApi = new DataApi();
    public static final MessageApi MessageApi = new MessageApi();
    public static final NodeApi NodeApi = new NodeApi();

    /** Called when a client disconnects: its listeners hear nothing more. */
    public static void removeListeners(GoogleApiClient client) {
        DataApi.mListeners.removeAll(client);
        MessageApi.mListeners.removeAll(client);
    }
}
