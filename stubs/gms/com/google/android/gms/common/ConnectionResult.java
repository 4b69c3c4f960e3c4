// Stand-in for Google Play services' ConnectionResult: the outcome handed to
// GoogleApiClient.OnConnectionFailedListener. Holds just an error code.
package com.google.android.gms.common;

public class ConnectionResult {
    private final int mErrorCode;

    public ConnectionResult(int errorCode) { mErrorCode = errorCode; }

    @Override public String toString() { return "ConnectionResult{errorCode=" + mErrorCode + "}"; }
}
