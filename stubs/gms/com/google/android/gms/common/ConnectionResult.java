// Stand-in for Google Play services' ConnectionResult: the type of the outcome handed to
// GoogleApiClient.OnConnectionFailedListener. Nothing here creates one.
package com.google.android.gms.common;

public class ConnectionResult {
}
