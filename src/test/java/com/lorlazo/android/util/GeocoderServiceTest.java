/*
 * Runs GeocoderService synchronously against FakeGeocoder and captures the code and bundle it
 * sends to the ResultReceiver. It checks a success result in each direction. It also checks that
 * each failure path returns its own error string: nothing found, missing extras, no service type,
 * and the geocoder throwing.
 */
package com.lorlazo.android.util;

import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.lorlazo.android.AppTestCase;
import com.lorlazo.lorlazo_android.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

/**
 * Installs FakeGeocoder in place of the platform geocoder for every test here.
 */
@Config(shadows = FakeGeocoder.class)
public class GeocoderServiceTest extends AppTestCase {

    /**
     * -1 marks that no result has arrived yet.
     */
    private int mCode = -1;
    private Bundle mData;

    @Before
    public void noAnswer() {
        // FakeGeocoder's state is static, so a setting such as offline would otherwise carry over
        // from an earlier test.
        FakeGeocoder.reset();
    }

    private void request(String service, String extra, Object value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GeocoderService.class)
                .putExtra(GeocoderService.RECEIVER, new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        mCode = resultCode;
                        mData = resultData;
                    }
                });
        // Extras are added only when given, so passing null exercises the missing-service and
        // missing-extra paths.
        if (service != null) intent.putExtra(GeocoderService.EXTRA_SERVICE, service);
        if (value instanceof String) intent.putExtra(extra, (String) value);
        if (value instanceof Location) intent.putExtra(extra, (Location) value);
        // Calls onHandleIntent directly on the test thread instead of starting the service, so the
        // work completes before the asserts.
        Robolectric.buildIntentService(GeocoderService.class, intent).create().get().onHandleIntent(intent);
    }

    private void assertFailure(int message) {
        assertEquals(GeocoderService.STATUS_FAILURE, mCode);
        assertEquals(RuntimeEnvironment.getApplication().getString(message), mData.getString(GeocoderService.RESULT_ERROR));
    }

    // An address for a location and a location for an address, in RESULT_ADDRESS.
    @Test
    public void answersBothWays() {
        Address office = new Address(Locale.US);
        office.setAddressLine(0, "1 Main St, New York");
        office.setLatitude(40.7128);
        office.setLongitude(-74.006);
        FakeGeocoder.answer = office;
        Location fix = new Location("gps");
        fix.setLatitude(40.7128);
        fix.setLongitude(-74.006);

        request(GeocoderService.SERVICE_REVERSE_GEOCODE, GeocoderService.EXTRA_LOCATION, fix);
        assertEquals(GeocoderService.STATUS_SUCCESS, mCode);
        assertEquals("40.7128,-74.006", FakeGeocoder.lastQuery);
        assertEquals("1 Main St, New York", ((Address) mData.getParcelable(GeocoderService.RESULT_ADDRESS)).getAddressLine(0));

        request(GeocoderService.SERVICE_GEOCODE, GeocoderService.EXTRA_ADDRESS, "1 Main St, New York");
        assertEquals(GeocoderService.STATUS_SUCCESS, mCode);
        assertEquals("1 Main St, New York", FakeGeocoder.lastQuery);
        // A delta of 0 demands the exact longitude the fake returned.
        assertEquals(-74.006, ((Address) mData.getParcelable(GeocoderService.RESULT_ADDRESS)).getLongitude(), 0);
    }

    // Nothing found, no geocoder service, missing extras and an unknown request give their messages.
    @Test
    public void failuresCarryTheirMessage() {
        Location fix = new Location("gps");
        // After reset the fake returns an empty list, which the service reports as no address
        // found.
        request(GeocoderService.SERVICE_REVERSE_GEOCODE, GeocoderService.EXTRA_LOCATION, fix);
        assertFailure(R.string.error_no_address_found);
        request(GeocoderService.SERVICE_GEOCODE, GeocoderService.EXTRA_ADDRESS, "Nowhere 1");
        assertFailure(R.string.error_no_location_found);
        request(GeocoderService.SERVICE_GEOCODE, null, null);
        assertFailure(R.string.error_missing_address_extra);
        request(GeocoderService.SERVICE_REVERSE_GEOCODE, null, null);
        assertFailure(R.string.error_missing_location_extra);
        request(null, null, null);
        assertFailure(R.string.missing_service_extra);

        // offline makes the fake throw IOException, which the service reports as service not
        // available.
        FakeGeocoder.offline = true;
        request(GeocoderService.SERVICE_GEOCODE, GeocoderService.EXTRA_ADDRESS, "1 Main St");
        assertFailure(R.string.error_service_not_available);
    }
}
