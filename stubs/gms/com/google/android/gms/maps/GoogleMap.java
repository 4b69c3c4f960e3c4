// Stand-in for Google Maps' GoogleMap (needs Play services and map tiles): keeps the markers it
// was given and the last camera update, in place of drawing them. getMarkers and getCameraUpdate are
// this stand-in's own read-back surface for tests.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    private final List<Marker> mMarkers = new ArrayList<>();
    private CameraUpdate mCameraUpdate;

    GoogleMap() { }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) { mCameraUpdate = update; }

    public void animateCamera(CameraUpdate update) { mCameraUpdate = update; }

    /** Markers added so far, oldest first (read-only view). */
    public List<Marker> getMarkers() { return Collections.unmodifiableList(mMarkers); }

    /** The last update given to moveCamera or animateCamera, or null. */
    public CameraUpdate getCameraUpdate() { return mCameraUpdate; }
}
