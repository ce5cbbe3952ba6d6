/*
 * Stand-in for Google Play services' ConnectionResult (the real client works only with the Play
 * services app, which this host lacks). The app only names the type.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
