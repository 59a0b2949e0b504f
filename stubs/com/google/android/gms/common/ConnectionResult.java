// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (not served):
// the status code the app compares with.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
}
