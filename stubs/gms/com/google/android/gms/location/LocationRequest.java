// Stand-in for Google Play services' LocationRequest: a plain holder of interval, fastest
// interval and priority. Only the interval reaches the platform LocationManager.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long mInterval = 60 * 60 * 1000L, mFastestInterval = 10 * 60 * 1000L;
    private int mPriority = 102;

    public LocationRequest() { }

    public LocationRequest setInterval(long millis) { mInterval = millis; return this; }

    public LocationRequest setFastestInterval(long millis) { mFastestInterval = millis; return this; }

    public LocationRequest setPriority(int priority) { mPriority = priority; return this; }

    public long getInterval() { return mInterval; }
}
