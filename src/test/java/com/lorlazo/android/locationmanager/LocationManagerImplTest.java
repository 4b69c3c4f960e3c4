/*
 * Exercises LocationManagerImpl under Robolectric, with FakeGeocoder shadowing the geocoder so
 * reverse lookups return whatever FakeGeocoder.answer holds. Each test grants or withholds
 * location permissions on the shadow application and feeds fixes through
 * TimeCardFragmentTest.sendFix. It then checks what reaches listeners registered on the manager
 * that Application.getLocationManager() returns. Address lookups go through a started
 * GeocoderService, which runGeocoder takes, runs synchronously and follows by draining the main
 * looper. Within a test, the first fix is sent directly and each later one through sendLaterFix,
 * which first moves the shadow clock forward.
 */
package com.lorlazo.android.locationmanager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.lorlazo.android.AppTestCase;
import com.lorlazo.android.Application;
import com.lorlazo.android.timetracking.TimeCardFragmentTest;
import com.lorlazo.android.util.FakeGeocoder;
import com.lorlazo.android.util.GeocoderService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's location manager over the platform location service. */
@Config(shadows = FakeGeocoder.class)
public class LocationManagerImplTest extends AppTestCase {

    /**
     * Moves the shadow system clock 31 seconds ahead before sending, so a fix that follows another
     * one in the same test carries a later time.
     */
    private static void sendLaterFix(double latitude, double longitude) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        TimeCardFragmentTest.sendFix(latitude, longitude);
    }

    /**
     * Builds a listener that appends each delivered location to the given list and ignores
     * failures, so the tests count deliveries by list size.
     */
    private static LocationManager.OnLocationUpdatedListener collect(List<Location> fixes) {
        return new LocationManager.OnLocationUpdatedListener() {
            @Override public void currentLocationFound(@NonNull Location location) { fixes.add(location); }
            @Override public void failedToGetLocation() { }
        };
    }

    /**
     * Platform location service of the Robolectric application; its shadow exposes the registered
     * update listeners and lets a test set the last known location.
     */
    private static android.location.LocationManager platform() {
        return (android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    // Updates reach listeners, a single-fix listener is dropped, no listener stops updates
    @Test
    public void fixesReachListenersAndSingleFixListenerIsDropped() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManagerImpl manager = Application.getLocationManager();
        List<Location> updates = new ArrayList<>(), single = new ArrayList<>();
        LocationManager.OnLocationUpdatedListener updatesListener = collect(updates), singleListener = collect(single);
        manager.addLocationListener(updatesListener);
        manager.getSingleLocation(singleListener);

        // The first fix reaches both listeners, and the longitude check confirms the single-fix
        // listener got this fix (10, 20).
        TimeCardFragmentTest.sendFix(10, 20);
        assertEquals(1, updates.size());
        assertEquals(1, single.size());
        assertEquals(20, single.get(0).getLongitude(), 1e-9);

        // A second fix reaches the update listener only: the single-fix listener stays at one
        // entry, showing it was dropped after its first delivery.
        sendLaterFix(11, 21);
        assertEquals(2, updates.size());
        assertEquals(1, single.size());

        // Removing the last listener leaves no update listener on the platform service, and a
        // later fix is no longer delivered, so updates stays at two.
        manager.removeLocationListener(updatesListener);
        assertTrue(shadowOf(platform()).getLocationUpdateListeners().isEmpty());
        sendLaterFix(12, 22);
        assertEquals(2, updates.size());
    }

    // Last location asks for fine, then coarse permission, then answers
    @Test
    public void lastLocationAsksForEachMissingPermission() {
        LocationManagerImpl manager = Application.getLocationManager();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        // With no permission granted, getLastLocation returns null and asks the activity for fine
        // location with request code 120.
        assertNull(manager.getLastLocation(activity));
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals(120, shadow.getLastRequestedPermission().requestCode);

        // Once fine location is granted, the next call still returns null but now asks for coarse
        // location, so each missing permission is requested in turn.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertNull(manager.getLastLocation(activity));
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, shadow.getLastRequestedPermission().requestedPermissions);

        // With both permissions granted, the manager answers from the platform's last known GPS
        // location set here, and latitude 40.7128 comes back unchanged.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location last = new Location(android.location.LocationManager.GPS_PROVIDER);
        last.setLatitude(40.7128);
        last.setLongitude(-74.006);
        shadowOf(platform()).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, last);
        assertEquals(40.7128, manager.getLastLocation(activity).getLatitude(), 1e-9);
    }

    /**
     * Takes the next service the application started and checks that it targets GeocoderService.
     * Runs its handleIntent synchronously, then idles the main looper so callbacks posted from the
     * service are delivered before the assertions.
     */
    private static void runGeocoder() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GeocoderService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(GeocoderService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Address listeners get the reverse-geocoded address or a failure
    @Test
    public void addressListenersGetTheFixAddressOrAFailure() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        List<Address> addresses = new ArrayList<>();
        // A one-element array lets the anonymous listener increment a counter captured from the
        // enclosing method.
        int[] failures = {0};
        Application.getLocationManager().addLocationAddressListener(new LocationManager.OnLocationAddressUpdatedListener() {
            @Override public void currentAddressFound(@NonNull Address address) { addresses.add(address); }
            @Override public void failedToGetLocation() { failures[0]++; }
        });
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Main Street");
        address.setLatitude(40.7128);
        address.setLongitude(-74.006);
        // FakeGeocoder returns this address for the next lookup.
        FakeGeocoder.answer = address;

        // A fix at the address's coordinates starts a geocoder service; after it runs, the address
        // listener holds the faked address and no failure.
        TimeCardFragmentTest.sendFix(40.7128, -74.006);
        runGeocoder();
        assertEquals(1, addresses.size());
        assertEquals("1 Main Street", addresses.get(0).getAddressLine(0));
        assertEquals(0, failures[0]);

        // With no answer set, the lookup for a later fix ends in a failure callback instead of an
        // address, so the address count stays at one.
        FakeGeocoder.answer = null;
        sendLaterFix(0.5, 0.5);
        runGeocoder();
        assertEquals(1, addresses.size());
        assertEquals(1, failures[0]);
    }
}
