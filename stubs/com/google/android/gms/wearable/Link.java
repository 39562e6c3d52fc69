/*
 * Part of the stand-in for Google Play services' wearable data layer: the listeners that one
 * application's clients registered. Everything a client sends reaches the listeners of the same
 * application, on the main looper, as the real service delivers it.
 */
package com.google.android.gms.wearable;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

final class Link<L> {
    private final List<GoogleApiClient> mClients = new ArrayList<>();
    private final List<L> mListeners = new ArrayList<>();

    synchronized void add(GoogleApiClient client, L listener) {
        remove(client, listener);
        mClients.add(client);
        mListeners.add(listener);
    }

    synchronized void remove(GoogleApiClient client, L listener) {
        for (int i = mListeners.size() - 1; i >= 0; i--) {
            if (mListeners.get(i) == listener && mClients.get(i).getContext() == client.getContext()) {
                mClients.remove(i);
                mListeners.remove(i);
            }
        }
    }

    synchronized void removeAll(GoogleApiClient client) {
        for (int i = mClients.size() - 1; i >= 0; i--) {
            if (mClients.get(i) == client) {
                mClients.remove(i);
                mListeners.remove(i);
            }
        }
    }

    /** The listeners of the sender's application. */
    synchronized List<L> of(GoogleApiClient sender) {
        List<L> listeners = new ArrayList<>();
        for (int i = 0; i < mClients.size(); i++) {
            if (mClients.get(i).getContext() == sender.getContext()) {
                listeners.add(mListeners.get(i));
            }
        }
        return listeners;
    }

    static void post(Runnable delivery) {
        new Handler(Looper.getMainLooper()).post(delivery);
    }
}
