/*
 * Stand-in for Google Play services' Api: the token naming an API that a GoogleApiClient adds.
 */
package com.google.android.gms.common.api;

public final class Api {
}
