/*
 * Stands in for android.location.Geocoder in tests that install this shadow. Both lookups record
 * their query and throw IOException while offline is set. Otherwise they return a list holding
 * answer, or an empty list if answer is null. All of this is static and ignores maxResults, so
 * tests reset it between cases.
 */
package com.lorlazo.android.util;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The platform geocoder with one answer for every Geocoder instance (Robolectric's keeps one per instance). */
@Implements(Geocoder.class)
public class FakeGeocoder {
    public static Address answer;
    public static boolean offline;
    public static String lastQuery;

    public static void reset() {
        answer = null;
        offline = false;
        lastQuery = null;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        // A reverse query is recorded as "lat,lng"; for example 40.7128 and -74.006 give
        // "40.7128,-74.006".
        return answer(latitude + "," + longitude);
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        return answer(locationName);
    }

    private static List<Address> answer(String query) throws IOException {
        lastQuery = query;
        if (offline) throw new IOException("offline");
        return answer == null ? new ArrayList<>() : Collections.singletonList(answer);
    }
}
