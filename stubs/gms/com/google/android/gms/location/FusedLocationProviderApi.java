// Stand-in for Google Play services' fused location provider (needs the device's Play services
// app): hands on to the platform android.location.LocationManager's GPS_PROVIDER of the client's
// context. Permission SecurityExceptions propagate as the platform throws them.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    /** Platform wrappers keyed by the gms listener, so a re-request replaces and remove finds it. */
    private final Map<LocationListener, android.location.LocationListener> mWrappers = new HashMap<>();

    FusedLocationProviderApi() { }

    private static LocationManager platform(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation(GoogleApiClient client) {
        return platform(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /**
     * This stub returns nothing here and from removeLocationUpdates, whereas the real API returns
     * a PendingResult<Status>. It also ignores the request's priority and fastest interval.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       LocationListener listener, Looper looper) {
        if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        android.location.LocationListener wrapper;
        synchronized (mWrappers) {
            wrapper = mWrappers.get(listener);
            if (wrapper == null) {
                wrapper = new Wrapper(listener);
                mWrappers.put(listener, wrapper);
            }
        }
        try {
            platform(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f,
                    wrapper, looper != null ? looper : Looper.getMainLooper());
        } catch (RuntimeException e) {
            synchronized (mWrappers) { mWrappers.remove(listener); }
            throw e;
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener wrapper;
        synchronized (mWrappers) { wrapper = mWrappers.remove(listener); }
        if (wrapper != null) platform(client).removeUpdates(wrapper);
    }

    private static final class Wrapper implements android.location.LocationListener {
        private final LocationListener mListener;

        Wrapper(LocationListener listener) { mListener = listener; }

        @Override public void onLocationChanged(Location location) { mListener.onLocationChanged(location); }
        @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
        @Override public void onProviderEnabled(String provider) { }
        @Override public void onProviderDisabled(String provider) { }
    }
}
