/*
 * The ClockedInUser travels as a Parcelable under CLOCKED_IN_USERS: newInstance puts it in the
 * arguments, onCreate reads it back, and onSaveInstanceState writes it again for recreation. The
 * MapView receives the fragment's create, resume, pause, destroy and save calls, which it needs to
 * work. The map itself arrives asynchronously; the callback then centers the camera on the user's
 * clock-in point and adds one marker. Back navigation, from onBackPress or from the activity
 * listener set in setToolbarActive, pops this fragment from the top-level stack.
 */
package com.lorlazo.android.management.whosworking;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorlazo.android.nav.MainActivity;
import com.lorlazo.android.nav.TopLevelNavFragment;
import com.lorlazo.lorlazo_android.R;

/**
 * Shows the clock-in location of a clocked-in user on a map.
 */
public class UserLocationsFragment extends TopLevelNavFragment.ToolbarFragment implements TopLevelNavFragment.OnBackPressListener {

    private MapView mMapView;
    private GoogleMap mGoogleMap;

    private ClockedInUser user;

    /**
     * Bundle key for the single ClockedInUser, used in both the arguments and the saved state.
     */
    public static final String CLOCKED_IN_USERS = "clocked_in_users";

    public UserLocationsFragment() {
        super();
    }

    public static UserLocationsFragment newInstance(ClockedInUser user) {
        UserLocationsFragment userLocationsFragment = new UserLocationsFragment();
        Bundle extras = new Bundle();
        extras.putParcelable(CLOCKED_IN_USERS, user);
        userLocationsFragment.setArguments(extras);
        return userLocationsFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the saved state holds the user, because onSaveInstanceState writes it
        // there; on first creation only the arguments do.
        final Bundle bundle = (savedInstanceState == null) ? getArguments() : savedInstanceState;
        user = bundle.getParcelable(CLOCKED_IN_USERS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View userView = inflater.inflate(R.layout.fragment_user_locations, container, false);
        final Toolbar toolbar = userView.findViewById(R.id.toolbar);
        // Relies on onCreate having found a user in the Bundle, which the newInstance path
        // guarantees.
        toolbar.setTitle(user.getFullName());
        mMapView = userView.findViewById(R.id.mapquestMapView);
        // MapView.onCreate has to receive the saved state before getMapAsync so the map can
        // restore its own state.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(googleMap -> {
            mGoogleMap = googleMap;
            LatLng coordinates = user.getCoordinates();
            // Zoom level 17 shows a close-up around the point; a user with no location is centered
            // on (0.0, 0.0).
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinates, 17f));
            addMarker(mGoogleMap);
        });
        return userView;
    }

    @Override
    public void setToolbarActive() {
        super.setToolbarActive();
        final FragmentActivity activity = getActivity();

        if (activity instanceof MainActivity) {
            ((MainActivity)activity).setUpEventListener(view -> onBackPress());
        }
    }

    /**
     * Builds its own MarkerOptions instead of using ClockedInUser.getMarker, with the same
     * position and title.
     */
    private void addMarker(GoogleMap map) {
        map.addMarker(new MarkerOptions()
                .position(user.getCoordinates())
                .title(user.getStartDateString())
                .snippet(user.getJobName()));
    }

    @Override
    public boolean onBackPress() {
        TopLevelNavFragment.findTopLevelNavFragment(this).popFragment();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // mMapView is assigned in onCreateView, so these forwarding calls assume the view has
        // already been created.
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map's state and the user share the same Bundle, and onCreate reads the user back
        // from it.
        mMapView.onSaveInstanceState(outState);
        outState.putParcelable(CLOCKED_IN_USERS, user);
    }

    /**
     * Replacing the user after the map is drawn leaves the camera and marker unchanged; only later
     * reads, such as saving state, see the new user.
     */
    public void setUser(ClockedInUser user) {
        this.user = user;
    }

}
