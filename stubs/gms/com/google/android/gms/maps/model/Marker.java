// Stand-in for Google Maps' Marker: what GoogleMap.addMarker returns, a snapshot of the
// MarkerOptions' position, title and snippet at the time it was added.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng mPosition;
    private final String mTitle, mSnippet;

    public Marker(MarkerOptions options) {
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mSnippet = options.getSnippet();
    }

    public LatLng getPosition() { return mPosition; }

    public String getTitle() { return mTitle; }

    public String getSnippet() { return mSnippet; }
}
