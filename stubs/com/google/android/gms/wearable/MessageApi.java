/*
 * Stand-in for Google Play services' MessageApi: sendMessage delivers the path and bytes to every
 * message listener of the application.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class MessageApi {

    public interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    public interface SendMessageResult extends Result {
    }

    final Link<MessageListener> mListeners = new Link<>();

    MessageApi() {
    }

    public PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener) {
        mListeners.add(client, listener);
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    public PendingResult<Status> removeListener(GoogleApiClient client, MessageListener listener) {
        mListeners.remove(client, listener);
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId,
            String path, byte[] data) {
        // The nodeId is ignored in this stub, and the message goes to every listener of the
        // sender's own application, whereas Play services delivers it to the named node.
        final MessageEvent event = new MessageEvent(path, data.clone());
        for (final MessageListener listener : mListeners.of(client)) {
            Link.post(new Runnable() {
                @Override
                public void run() {
                    listener.onMessageReceived(event);
                }
            });
        }
        final Status status = new Status(Status.SUCCESS);
        return new PendingResult<SendMessageResult>(new SendMessageResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }
}
