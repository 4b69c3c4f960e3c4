// Stand-in for Google Maps' CameraUpdate: records what it was made from, either a target and
// zoom (newLatLngZoom) or bounds and padding in pixels (newLatLngBounds); the unused pair is null/0.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng mTarget;
    private final float mZoom;
    private final LatLngBounds mBounds;
    private final int mPadding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
        mPadding = padding;
    }

    public LatLngBounds getBounds() { return mBounds; }

    public int getPadding() { return mPadding; }
}
