/*
 * Stand-in for Google Play services' ConnectionResult (Play services cannot run on these
 * machines): the reason a connection failed, handed to OnConnectionFailedListener.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
