/*
 * Runs forward and reverse geocoding as an IntentService, so each request is handled on a
 * background worker thread and results go back through a ResultReceiver the caller supplies.
 * onHandleIntent reads the receiver and the EXTRA_SERVICE value, then hands off to geocode or
 * reverseGeocode. Each of those asks the platform Geocoder for at most one Address. Each reports
 * through deliverResult with STATUS_SUCCESS and the address, or with STATUS_FAILURE and a
 * localized error message.
 */
package com.lorlazo.android.util;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.lorlazo.lorlazo_android.R;

import java.io.IOException;
import java.util.List;

public class GeocoderService extends IntentService {
    private static final String TAG = GeocoderService.class.getSimpleName();

    public static final String RECEIVER = "Receiver";
    public static final String SERVICE_GEOCODE = "Geocode";
    public static final String SERVICE_REVERSE_GEOCODE = "ReverseGeocode";
    public static final String EXTRA_SERVICE = "Service";
    public static final String EXTRA_ADDRESS = "AddressExtra";
    public static final String EXTRA_LOCATION = "LocationExtra";

    public static final String RESULT_ADDRESS = "ResultAddress";
    public static final String RESULT_ERROR_CODE = "ErrorReason";
    public static final String RESULT_ERROR = "ErrorMessage";

    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FAILURE = 1;

    public GeocoderService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The caller must put a ResultReceiver under RECEIVER; without one there is no channel for
        // any outcome, so the request is only logged and dropped.
        ResultReceiver receiver = intent.getParcelableExtra(RECEIVER);
        if (receiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }

        String service = intent.getStringExtra(EXTRA_SERVICE);
        // TextUtils.equals treats a missing service extra (null) as unequal to both names, so an
        // absent or unknown value falls to the failure branch.
        if(TextUtils.equals(service, SERVICE_GEOCODE)) {
            geocode(intent, receiver);
        } else if(TextUtils.equals(service, SERVICE_REVERSE_GEOCODE)) {
            reverseGeocode(intent, receiver);
        } else {
            String errorMessage = getString(R.string.missing_service_extra);
            Log.e(TAG, errorMessage);
            deliverResult(receiver, STATUS_FAILURE, null, errorMessage);
        }
    }

    /**
     * Turns the free-text EXTRA_ADDRESS into coordinates; an empty string counts as missing.
     */
    private void geocode(Intent intent, ResultReceiver receiver) {
        String locationName = intent.getStringExtra(EXTRA_ADDRESS);
        Geocoder geocoder = new Geocoder(this);
        List<Address> addresses = null;
        // An empty errorMessage means no specific failure has been recorded yet; the check after
        // the lookup uses it to tell "no match" from "lookup failed".
        String errorMessage = "";

        if (!TextUtils.isEmpty(locationName)) {
            try {
                // A limit of 1 asks for the best match only; an IOException here means the
                // geocoding backend could not be reached.
                addresses = geocoder.getFromLocationName(locationName, 1);
            } catch (IOException ioException) {
                errorMessage = getString(R.string.error_service_not_available);
                Log.e(TAG, errorMessage, ioException);
            }
        } else {
            errorMessage = getString(R.string.error_missing_address_extra);
            Log.e(TAG, errorMessage);
        }

        // A null list covers both the error paths and a null return. An empty list with no
        // recorded error is reported as "no location found", so the receiver always gets a message
        // on failure.
        if(addresses == null || addresses.isEmpty()) {
            if(errorMessage.isEmpty()) {
                errorMessage = getString(R.string.error_no_location_found);
                Log.e(TAG, errorMessage);
            }

            deliverResult(receiver, STATUS_FAILURE, null, errorMessage);
        } else {
            Address address = addresses.get(0);
            deliverResult(receiver, STATUS_SUCCESS, address, null);
        }
    }

    /**
     * Turns the EXTRA_LOCATION Location into an address. It follows the same error-recording
     * pattern as geocode, with one extra failure kind for unusable coordinates.
     */
    private void reverseGeocode(Intent intent, ResultReceiver receiver) {
        Location location = intent.getParcelableExtra(EXTRA_LOCATION);
        Geocoder geocoder = new Geocoder(this);
        List<Address> addresses = null;
        String errorMessage = "";

        if(location != null) {
            try {
                addresses = geocoder.getFromLocation(
                        location.getLatitude(),
                        location.getLongitude(),
                        1);

            } catch (IOException ioException) {
                errorMessage = getString(R.string.error_service_not_available);
                Log.e(TAG, errorMessage, ioException);
            } catch (IllegalArgumentException illegalArgumentException) {
                errorMessage = getString(R.string.error_invalid_lat_long_used);
                Log.e(TAG, errorMessage + ". " +
                        "Latitude = " + location.getLatitude() +
                        ", Longitude = " +
                        location.getLongitude(), illegalArgumentException);
            }
        } else {
            errorMessage = getString(R.string.error_missing_location_extra);
            Log.e(TAG, errorMessage);
        }

        if(addresses == null || addresses.isEmpty()) {
            if(errorMessage.isEmpty()) {
                errorMessage = getString(R.string.error_no_address_found);
                Log.e(TAG, errorMessage);
            }
            deliverResult(receiver, STATUS_FAILURE, null, errorMessage);
        } else {
            Address address = addresses.get(0);

            deliverResult(receiver, STATUS_SUCCESS, address, null);
        }
    }

    /**
     * The bundle carries RESULT_ADDRESS only when an address is given and RESULT_ERROR only when a
     * message is given. Receivers should therefore branch on statusCode rather than expect both
     * keys.
     */
    private void deliverResult(ResultReceiver receiver, int statusCode, @Nullable Address address, @Nullable String errorMessage) {
        Bundle bundle = new Bundle();
        if(address != null) {
            bundle.putParcelable(RESULT_ADDRESS, address);
        }

        if(errorMessage != null) {
            bundle.putString(RESULT_ERROR, errorMessage);
        }

        receiver.send(statusCode, bundle);
    }
}
