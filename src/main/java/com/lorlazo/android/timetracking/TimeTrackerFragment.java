/*
 * Shows a two-tab pager under a toolbar: the time card at position 0 and the timesheet at position
 * 1, with titles from string resources. onCreate builds the adapter once on the child fragment
 * manager, and each onCreateView attaches it to a new ViewPager. The TabLayout is linked to that
 * pager. The fragment also acts as a location address listener, but it only logs the longitude. It
 * removes itself from the location manager in onDestroy.
 */
package com.lorlazo.android.timetracking;

import android.location.Address;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorlazo.android.Application;
import com.lorlazo.android.locationmanager.LocationManager;
import com.lorlazo.android.nav.TopLevelNavFragment;
import com.lorlazo.android.timetracking.timesheet.TimesheetFragment;
import com.lorlazo.lorlazo_android.R;

public class TimeTrackerFragment extends TopLevelNavFragment.ToolbarFragment implements TopLevelNavFragment.OnBackPressListener,  LocationManager.OnLocationAddressUpdatedListener {

    private static final String TAG = TimeTrackerFragment.class.getSimpleName();

    LocationManager mLocationManager;

    private TimeTrackerPagerAdapter mTimeTrackerPagerAdapter;
    private TabLayout mTabLayout;

    public static TimeTrackerFragment newInstance() {
        return new TimeTrackerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLocationManager = Application.getLocationManager();
        // The child fragment manager nests the page fragments under this fragment. Because the
        // adapter is built here and not in onCreateView, the same adapter is reused when the view
        // is rebuilt.
        mTimeTrackerPagerAdapter = new TimeTrackerPagerAdapter(getChildFragmentManager(), 2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_toolbar_tab_pager, container, false);

        final ViewPager viewPager = view.findViewById(R.id.view_pager);
        viewPager.setAdapter(mTimeTrackerPagerAdapter);
        // There are only two pages, so a limit of 2 keeps the page that is off screen alive while
        // the user swipes between them.
        viewPager.setOffscreenPageLimit(2);

        mTabLayout = view.findViewById(R.id.tabs);
        mTabLayout.setupWithViewPager(viewPager);
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tabs come from the same adapter as the pages, so a tab's position is also its
                // page index; the scroll to that page is animated.
                viewPager.setCurrentItem(tab.getPosition(), true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        // The fragment unregisters before the superclass teardown, so the location manager keeps
        // no reference to it after it is destroyed.
        mLocationManager.removeLocationAddressListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onBackPress() {
        // Always returns false, so this fragment never claims a back press.
        return false;
    }

    @Override
    public void currentAddressFound(@NonNull Address address) {
        // Only the longitude is logged, at debug level; the address is not stored or shown.
        Log.d(TAG, "Longitude: " + address.getLongitude());
    }

    @Override
    public void failedToGetLocation() {

    }

    /**
     * This is an inner, non-static class so that getPageTitle can call the enclosing fragment's
     * getString.
     */
    private class TimeTrackerPagerAdapter extends FragmentPagerAdapter {

        private final String TAG = TimeTrackerPagerAdapter.class.getSimpleName();

        private int mSize;

        public TimeTrackerPagerAdapter(FragmentManager fm, int size) {
            super(fm);
            mSize = size;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new TimeCardFragment();
                case 1:
                    return new TimesheetFragment();
                default:
                    // Any position other than 0 or 1 logs an error and yields null.
                    Log.e(TAG, "TimeTrackerPagerAdapter index out of bounds.");
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.time_card);
                case 1:
                    return getString(R.string.time_sheet);
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            // The count is fixed at 2, matching the two cases in getItem and getPageTitle.
            return 2;
        }
    }

}
