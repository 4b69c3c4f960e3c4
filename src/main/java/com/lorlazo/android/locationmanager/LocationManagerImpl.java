/*
 * Wraps Google Play services fused location behind LocationManager. Adding a listener calls
 * checkStartLocationUpdates, which starts connecting the GoogleApiClient; onConnected re-enters it
 * and requests high-accuracy updates every 30 seconds on the main looper once fine location
 * permission is granted. Each update goes to a copy of the location listeners, and when address
 * listeners exist GeocoderService is started for a reverse geocode whose ResultReceiver passes the
 * address or failure on. Removing the last listener of both sets, or onPause, removes updates and
 * disconnects.
 */
package com.lorlazo.android.locationmanager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.lorlazo.android.Application;
import com.lorlazo.android.util.GeocoderService;
import com.lorlazo.android.util.PermissionsUtils;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 * A simple wrapper around the google location based services setup.
 */
public class LocationManagerImpl implements LocationListener,
  GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
  LocationManager {

  /**
   * Both values are 1000 * 30 = 30,000 ms, so the requested interval and the fastest rate accepted
   * are the same 30 seconds.
   */
  static final long INTERVAL = 1000 * 30;
  static final long FASTEST_INTERVAL = 1000 * 30;

  /**
   * HashSet ignores a repeated add of the same listener, so one remove fully unregisters it;
   * listeners are held strongly until removed.
   */
  @NonNull private final Set<OnLocationUpdatedListener> mLocationListeners = new HashSet<>();
  @NonNull private final Set<OnLocationAddressUpdatedListener> mLocationAddressListeners = new HashSet<>();
  /**
   * Built with this object as both connection and failure callback; it does nothing until
   * connectToGoogleClient calls connect.
   */
  @NonNull final GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(Application.getInstance())
    .addApi(LocationServices.API)
    .addConnectionCallbacks(this)
    .addOnConnectionFailedListener(this)
    .build();

  @NonNull final LocationRequest mLocationRequest = new LocationRequest();

  public LocationManagerImpl() {
    mLocationRequest.setInterval(INTERVAL);
    mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
    mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
  }

  @Override
  public void onResume() {
    // Restarts only if listeners are still registered; with none, the start check falls through to
    // a disconnect.
    checkStartLocationUpdates();
  }

  @Override
  public void onPause() {
    // Disconnects regardless of listeners, which stay registered so the next onResume resumes
    // their updates.
    disconnectFromGoogleClient();
  }

  @Override
  public void addLocationListener(@NonNull OnLocationUpdatedListener listener) {
    mLocationListeners.add(listener);

    checkStartLocationUpdates();
  }

  @Override
  public void removeLocationListener(@NonNull OnLocationUpdatedListener listener) {
    mLocationListeners.remove(listener);

    checkStopLocationUpdates();
  }

  @Override
  public void addLocationAddressListener(@NonNull OnLocationAddressUpdatedListener listener) {
    mLocationAddressListeners.add(listener);

    checkStartLocationUpdates(); // need to make sure we've connected so we can get an address
  }

  @Override
  public void removeLocationAddressListener(@NonNull OnLocationAddressUpdatedListener listener) {
    mLocationAddressListeners.remove(listener);

    checkStopLocationUpdates();
  }

  @Nullable
  @Override
  public Location getLastLocation(@NonNull Activity activity) {
    PermissionsUtils permissionsUtils = new PermissionsUtils(activity);
    // A location is read only when both permissions are granted; otherwise the first missing one
    // (fine before coarse) is requested and null is returned at once, so the caller must ask again
    // after the grant.
    if(hasFineLocationPermission() && hasCoarseLocationPermission()) {
      return LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
    } else {
      if(!hasFineLocationPermission()) {
        permissionsUtils.checkAndRequestPermissionsIfNeeded(Manifest.permission.ACCESS_FINE_LOCATION, PermissionsUtils.LOCATION_REQUEST, 0);
      } else if (!hasCoarseLocationPermission()) {
        permissionsUtils.checkAndRequestPermissionsIfNeeded(Manifest.permission.ACCESS_COARSE_LOCATION, PermissionsUtils.LOCATION_REQUEST, 0);
      }

      return null;
    }
  }

  @Override
  public void getSingleLocation(@NonNull OnLocationUpdatedListener listener) {
    // Only a weak reference to the caller's listener is kept, while the wrapper listener
    // registered here is held strongly until its first result or failure.
    new SingleLocationGetter(listener).fetchOneLocation();
  }

  private class SingleLocationGetter {
    @NonNull
    private final WeakReference<OnLocationUpdatedListener> mCallbackRef;

    private SingleLocationGetter(@NonNull OnLocationUpdatedListener listener) {
      mCallbackRef = new WeakReference<>(listener);
    }

    private void fetchOneLocation() {
      addLocationListener(new OnLocationUpdatedListener() {
        @Override
        public void currentLocationFound(@NonNull Location location) {
          // If the caller's listener was collected, the result is dropped but the wrapper still
          // unregisters itself.
          OnLocationUpdatedListener reffedCallback = mCallbackRef.get();
          if(reffedCallback != null) {
            reffedCallback.currentLocationFound(location);
          }

          // Removing during dispatch works because onLocationChanged iterates a copy; if this was
          // the last listener, removal also disconnects the client.
          removeSelfAsListener();
        }

        @Override
        public void failedToGetLocation() {
          OnLocationUpdatedListener reffedCallback = mCallbackRef.get();
          if(reffedCallback != null) {
            reffedCallback.failedToGetLocation();
          }

          removeSelfAsListener();
        }

        private void removeSelfAsListener() {
          removeLocationListener(this);
        }
      });
    }
  }

  /**
   * True while either set is non-empty; gates both starting and stopping updates.
   */
  private synchronized boolean hasListeners() {
    return !mLocationListeners.isEmpty() || !mLocationAddressListeners.isEmpty();
  }

  private boolean hasFineLocationPermission() {
    return PermissionsUtils.checkIfWeHavePermission(
      Application.getInstance().getApplicationContext(),
      Manifest.permission.ACCESS_FINE_LOCATION);
  }

  private boolean hasCoarseLocationPermission() {
    return PermissionsUtils.checkIfWeHavePermission(
      Application.getInstance().getApplicationContext(),
      Manifest.permission.ACCESS_COARSE_LOCATION);
  }

  /**
   * Connecting is asynchronous: when not connected this only starts the connection and onConnected
   * calls back here. Without fine permission a connected client requests nothing and no failure is
   * reported.
   */
  private synchronized void checkStartLocationUpdates() {
    if (!hasListeners()) {
      checkStopLocationUpdates();
      return;
    }

    try {
      if (mGoogleApiClient.isConnected()) {
        if(hasFineLocationPermission()) {
          LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this, Looper.getMainLooper());
        }
      } else {
        connectToGoogleClient();
      }
    } catch (IllegalStateException e) {
      // An IllegalStateException from the request is answered with a reconnect attempt, which
      // onConnected follows with a new request.
      connectToGoogleClient();
    } catch (SecurityException e) {
      // permissions issue maybe, ignored as a safety measure.
    }
  }

  /**
   * Disconnects only when neither listener set has entries.
   */
  private synchronized void checkStopLocationUpdates() {
    if (!hasListeners()) {
      disconnectFromGoogleClient();
    }
  }

  private synchronized void connectToGoogleClient() {
    // Skips connect while a connection is already in progress or established.
    if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
      mGoogleApiClient.connect();
    }
  }

  private synchronized void disconnectFromGoogleClient() {
    // Both steps run only on a connected client; otherwise there is nothing to remove.
    if (mGoogleApiClient.isConnected()) {
      LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
      mGoogleApiClient.disconnect();
    }
  }

  private void getAddressFromLocation(Location location, Context context) {
    // The Handler binds to the calling thread's looper, which is the main looper here because
    // updates are delivered on it, so geocoding results arrive on the main thread.
    final Intent intent = new Intent(context, GeocoderService.class);
    intent.putExtra(GeocoderService.EXTRA_SERVICE, GeocoderService.SERVICE_REVERSE_GEOCODE);
    intent.putExtra(GeocoderService.EXTRA_LOCATION, location);
    intent.putExtra(GeocoderService.RECEIVER,
      new ResultReceiver(new Handler()) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle data) {
          // On success a missing address is thrown as an error; any other status reports failure
          // to every address listener.
          if (resultCode == GeocoderService.STATUS_SUCCESS) {
            Address address = data.getParcelable(GeocoderService.RESULT_ADDRESS);
            if(address == null) {
              throw new IllegalStateException("Result address should exist on success");
            }

            // Listeners are read when the result arrives, so one removed since the request is
            // skipped and one added since is called.
            for (OnLocationAddressUpdatedListener listener : copyLocationAddressUpdatedListeners()) {
              listener.currentAddressFound(address);
            }
          } else {
            for (OnLocationAddressUpdatedListener listener : copyLocationAddressUpdatedListeners()) {
              listener.failedToGetLocation();
            }
          }
        }
      });

    context.startService(intent);
  }

  @NonNull
  private Set<OnLocationAddressUpdatedListener> copyLocationAddressUpdatedListeners() {
    // Dispatching over a copy lets callbacks add or remove listeners without a
    // ConcurrentModificationException.
    synchronized (mLocationAddressListeners) {
      return new HashSet<>(mLocationAddressListeners);
    }
  }

  @NonNull
  private Set<OnLocationUpdatedListener> copyLocationUpdatedListeners() {
    synchronized (mLocationListeners) {
      return new HashSet<>(mLocationListeners);
    }
  }

  @Override
  public void onLocationChanged(@NonNull Location location) {
    for (OnLocationUpdatedListener listener : copyLocationUpdatedListeners()) {
      listener.currentLocationFound(location);
    }

    // Each location update starts one geocoding request, but only while some address listener
    // exists.
    if (!mLocationAddressListeners.isEmpty()) {
      getAddressFromLocation(location, Application.getInstance());
    }
  }

  @Override
  public void onConnected(@Nullable Bundle bundle) {
    // Once connected, re-enters the start check so updates are actually requested.
    checkStartLocationUpdates();
  }

  @Override
  public void onConnectionSuspended(int i) {

  }

  @Override
  public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    final Set<OnLocationUpdatedListener> locationListeners = copyLocationUpdatedListeners();
    for(OnLocationFailure failure : locationListeners) {
      failure.failedToGetLocation();
    }

    // avoid notifying a listener registered for both twice
    final Set<OnLocationAddressUpdatedListener> addressListeners = copyLocationAddressUpdatedListeners();
    // removeAll uses equals, so a listener implementing both interfaces and present in both sets
    // gets one failure call.
    addressListeners.removeAll(locationListeners);
    for(OnLocationFailure failure : addressListeners) {
      failure.failedToGetLocation();
    }
  }
}
