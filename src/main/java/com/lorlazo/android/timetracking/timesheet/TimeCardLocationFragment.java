/*
 * Shows the clock-in and clock-out positions of a set of time cards as markers on a Google map
 * inside a modal screen. The card ids arrive in the argument bundle built by newInstance. onCreate
 * reads them back, from saved state when there is one, and onSaveInstanceState writes them out
 * again. onCreateModalView requests the map asynchronously; once it is ready, addMarkers queries
 * the cards from Realm, places markers and grows a bounds builder, and the camera is animated to
 * fit those bounds. The remaining lifecycle overrides forward each fragment event to the MapView,
 * which needs them to run its own lifecycle.
 */
package com.lorlazo.android.timetracking.timesheet;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorlazo.android.nav.ModalFragment;
import com.lorlazo.android.realm.models.TimeCard;
import com.lorlazo.lorlazo_android.R;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class TimeCardLocationFragment extends ModalFragment {

    /**
     * Key used both for the creation arguments and for the saved instance state, so either bundle
     * can be read the same way.
     */
    public static final String ARG_TIME_ENTRIES = "TimeEntriesIds";

    private ArrayList<String> mTimeEntryIds;
    private MapView mMapView;
    private GoogleMap mGoogleMap;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated fragment reads the list written by onSaveInstanceState; a new one reads its
        // arguments, so it must have been built through newInstance.
        @Nullable Bundle args = savedInstanceState == null ? getArguments() : savedInstanceState;
        mTimeEntryIds = args.getStringArrayList(ARG_TIME_ENTRIES);
    }

    @Override
    public View onCreateModalView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.time_card_locations, container, false);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.locations));

        mMapView = view.findViewById(R.id.googleMapView);
        // The MapView has to receive onCreate before the map is requested; passing the saved state
        // lets it restore its own camera and view state.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(googleMap -> {
            mGoogleMap = googleMap;

            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            // A null result means no card had a recorded point, and the build() call is skipped
            // because LatLngBounds.Builder throws IllegalStateException when nothing was included.
            boundsBuilder = addMarkers(boundsBuilder);

            if (boundsBuilder != null) {
                LatLngBounds bounds = boundsBuilder.build();
                // The second argument is padding in pixels, keeping markers 120 px in from the map
                // edges instead of on them.
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 120);
                mGoogleMap.animateCamera(cameraUpdate);
            }
        });

        return view;
    }

    /**
     * Wraps the ids in an arguments bundle under ARG_TIME_ENTRIES so onCreate can find them after
     * a plain constructor call by the framework.
     */
    public static TimeCardLocationFragment newInstance(ArrayList<String> timeCardIds) {
        TimeCardLocationFragment fragment = new TimeCardLocationFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(TimeCardLocationFragment.ARG_TIME_ENTRIES, timeCardIds);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Adds a marker for every recorded coordinate pair and extends the bounds to take it in. It
     * needs mGoogleMap to be set, so it is only called from the map-ready callback. Returns null
     * when no pair was recorded, as there are then no bounds to fit.
     */
    private LatLngBounds.Builder addMarkers(LatLngBounds.Builder builder) {
        Realm realm = Realm.getDefaultInstance();

        // Matches any card whose id is in the list; ids with no stored card simply produce no row,
        // and an id listed twice still yields its card once.
        RealmResults<TimeCard> results = realm.where(TimeCard.class).in("id", mTimeEntryIds.toArray(new String[0])).findAll();

        // Marker titles show the abbreviated month, the day and a 12-hour time with AM/PM, in the
        // default locale.
        SimpleDateFormat df = new SimpleDateFormat("MMM d, h:mm a");
        boolean included = false;

        for (TimeCard timeCard : results) {

            // A point counts as recorded unless both values are exactly 0.0; for example (0.0,
            // 12.5) still gets a marker because the longitude test is true.
            if (timeCard.getInLatitude() != 0.0 || timeCard.getInLongitude() != 0.0) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(timeCard.getClockedInCoordinates());
                markerOptions.title(df.format(timeCard.getStartLocal()));
                markerOptions.snippet(getString(R.string.action_clock_in));
                mGoogleMap.addMarker(markerOptions);
                builder.include(markerOptions.getPosition());
                included = true;
            }

            if (timeCard.getOutLatitude() != 0.0 || timeCard.getOutLongitude() != 0.0) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(timeCard.getClockedOutCoordinates());
                markerOptions.title(df.format(timeCard.getEndLocal()));
                markerOptions.snippet(getString(R.string.action_clock_out));
                mGoogleMap.addMarker(markerOptions);
                builder.include(markerOptions.getPosition());
                included = true;
            }
        }

        // The Realm is closed only after every card has been read, since the query results cannot
        // be used once it is closed.
        realm.close();
        return included ? builder : null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
        // Saved under the same key that onCreate reads when savedInstanceState is not null.
        outState.putStringArrayList(ARG_TIME_ENTRIES, mTimeEntryIds);
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }
}
