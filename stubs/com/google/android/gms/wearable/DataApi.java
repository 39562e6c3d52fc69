/*
 * Stand-in for Google Play services' DataApi: putDataItem delivers a changed event with the item
 * (its path and a copy of its DataMap) to every data listener of the application.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.Collections;

public final class DataApi {

    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    final Link<DataListener> mListeners = new Link<>();

    DataApi() {
    }

    public PendingResult<Status> addListener(GoogleApiClient client, DataListener listener) {
        mListeners.add(client, listener);
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    public PendingResult<Status> putDataItem(GoogleApiClient client, PutDataRequest request) {
        for (final DataListener listener : mListeners.of(client)) {
            final DataItem item = new DataItem(request.mPath, new DataMap(request.mDataMap));
            Link.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDataChanged(new DataEventBuffer(
                            Collections.singletonList(new DataEvent(DataEvent.TYPE_CHANGED, item))));
                }
            });
        }
        return new PendingResult<>(new Status(Status.SUCCESS));
    }
}
