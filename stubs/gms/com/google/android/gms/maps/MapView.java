// Stand-in for Google Maps' MapView (needs Play services and map tiles): a plain FrameLayout in a
// solid background colour that owns one GoogleMap. getMapAsync hands the map over on the main
// looper once onCreate has run; callbacks still pending at onDestroy are dropped.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private static final int BACKGROUND = 0xFFE5E3DF;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> mWaiting = new ArrayList<>();
    private final Runnable mDeliver = this::deliver;
    private GoogleMap mMap;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(BACKGROUND);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (mMap == null) mMap = new GoogleMap();
        if (!mWaiting.isEmpty()) mHandler.post(mDeliver);
    }

    public void onResume() { }

    public void onPause() { }

    public void onDestroy() {
        mHandler.removeCallbacks(mDeliver);
        mWaiting.clear();
    }

    public void onSaveInstanceState(Bundle outState) { }

    public void getMapAsync(OnMapReadyCallback callback) {
        mWaiting.add(callback);
        if (mMap != null) {
            mHandler.removeCallbacks(mDeliver);
            mHandler.post(mDeliver);
        }
    }

    private void deliver() {
        if (mMap == null) return;
        List<OnMapReadyCallback> ready = new ArrayList<>(mWaiting);
        mWaiting.clear();
        for (OnMapReadyCallback c : ready) c.onMapReady(mMap);
    }
}
