/*
 * Stand-in for Google Play services' ConnectionResult (Play services cannot run on these
 * machines): the reason a connection failed, handed to OnConnectionFailedListener. The in-process
 * link never fails, so none is ever made.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
