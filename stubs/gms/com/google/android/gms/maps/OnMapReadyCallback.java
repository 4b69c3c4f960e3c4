// Stand-in for Google Maps' OnMapReadyCallback, given the GoogleMap by MapView.getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
