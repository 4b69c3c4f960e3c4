/*
 * Contract for location clients: callers register listeners for raw locations or for addresses,
 * both sharing one failure callback, can ask for a single location or the last known one, and
 * forward the host's resume and pause so updates can start and stop.
 */
package com.lorlazo.android.locationmanager;

import android.app.Activity;
import android.location.Address;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface LocationManager {
  interface OnLocationFailure {
    void failedToGetLocation();
  }

  interface OnLocationUpdatedListener extends OnLocationFailure {
    void currentLocationFound(@NonNull Location location);
  }

  interface OnLocationAddressUpdatedListener extends OnLocationFailure {
    void currentAddressFound(@NonNull Address address);
  }

  void addLocationListener(@NonNull OnLocationUpdatedListener listener);

  void removeLocationListener(@NonNull OnLocationUpdatedListener listener);

  void addLocationAddressListener(@NonNull OnLocationAddressUpdatedListener listener);

  void removeLocationAddressListener(@NonNull OnLocationAddressUpdatedListener listener);

  @Nullable
  Location getLastLocation(@NonNull Activity activity);

  void getSingleLocation(@NonNull OnLocationUpdatedListener listener);

  void onResume();

  void onPause();
}
