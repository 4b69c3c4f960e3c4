/*
 * Realm-stored job with two identifiers: the local primary key id and the server-assigned jobId,
 * which stays 0 until the server supplies one. Jobs come in through updateFromJson and go out
 * through toJson, with timestamps exchanged as seconds and stored as Date. The static lookups each
 * open and close the default Realm and return detached copies or plain values. The modify methods
 * flag a job for sync and stamp its update time. setCoordinateFromAddress geocodes the address
 * through GeocoderService and writes the resulting coordinates back to the stored record.
 */
package com.lorlazo.android.realm.models;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lorlazo.android.util.GeocoderService;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public class Job extends RealmObject {
    public static final String COMPANY_ID = "companyId",
            DATE_CREATED = "createdAt",
            DATE_UPDATED = "updatedAt";
    /**
     * JOB_ID is the server's JSON key for jobId, but getNextKey also uses it as a field name,
     * where "id" means the local primary key.
     */
    private static final String JOB_ID = "id",
            TEMPORARY_ID = "temporaryId", //Temp id (should be same as Local Primary Key)
            JOB_NAME = "name",
            REQUIRE_GEOFENCE = "requireGeofence",
            LATITUDE = "latitude",
            LONGITUDE = "longitude",
            RADIUS = "radius",
            ADDRESS = "address";
    private static final String STREET = "street",
            CITY = "city",
            STATE = "state",
            ZIP_CODE = "zipCode",
            COUNTRY = "country",
            JOB_CODE = "jobCode";

    /**
     * Local key taken from getNextKey; toJson sends it as temporaryId while jobId is still 0.
     */
    @PrimaryKey
    @Index
    private int id;

    /**
     * Server id; 0 means the job has not been assigned one yet.
     */
    @Index
    private int jobId;

    /**
     * Realm rejects null here, so isValidJob can call name.length() on any stored job.
     */
    @Required
    private String name;
    private String jobCode;
    private String type;
    private Date dateCreated;
    private Date dateUpdated;
    private boolean requireGeofence;
    private double latitude;
    private double longitude;
    private long radius;

    //Address fields
    private String street;
    private String city;
    private String state;
    private String zipCode;
    private String country;
    private boolean lockedForEditing = false;
    private boolean deleted = false;
    private boolean shouldSync = false;

    public Job() {
    }

    /**
     * name and id are read with getString and getInt, so a missing key throws JSONException, which
     * is only printed. Fields set before the failing key keep their new values and later ones are
     * left untouched; for example, a missing "id" leaves the dates unchanged. Absent radius
     * becomes 0, and absent latitude or longitude become NaN through optDouble.
     */
    public void updateFromJson(JSONObject jobJson) {
        try {

            setName(jobJson.getString(JOB_NAME));
            setRequireGeofence(jobJson.optBoolean(REQUIRE_GEOFENCE, false));
            setJobCode(jobJson.optString(JOB_CODE, ""));
            setRadius(jobJson.optLong(RADIUS));
            setLatitude(jobJson.optDouble(LATITUDE));
            setLongitude(jobJson.optDouble(LONGITUDE));
            // Has no effect when the job already has a nonzero jobId.
            setJobId(jobJson.getInt(JOB_ID));


            // A missing address leaves the address fields unchanged.
            JSONObject addressJson = jobJson.optJSONObject(ADDRESS);
            if (addressJson != null) {
                setStreet(addressJson.optString(STREET, ""));
                setCity(addressJson.optString(CITY, ""));
                setState(addressJson.optString(STATE, ""));
                setZipCode(addressJson.optString(ZIP_CODE, ""));
                setCountry(addressJson.optString(COUNTRY, ""));
            }

            // The server sends seconds, so they are scaled to milliseconds in long arithmetic; for
            // example, 90 becomes 90000 ms.
            setDateCreated(new Date(jobJson.getLong(DATE_CREATED) * 1000));
            setDateUpdated(new Date(jobJson.getLong(DATE_UPDATED) * 1000));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getJobId() {
        return jobId;
    }

    public void setJobId(int jobId) {
        // Once a server id is set, later calls cannot replace it.
        if (this.jobId == 0) {//Only modify if it is 0
            this.jobId = jobId;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Fills the defaults a new local job needs so toJson has dates and non-null strings; it sets
     * neither id nor jobId. The empty name keeps isValidJob false until a name is given.
     */
    public void newJob() {
        Date currentDate = new Date();
        setDateCreated(currentDate);
        setDateUpdated(currentDate);
        setName("");
        setJobCode("");
        setStreet("");
        setCity("");
        setState("");
        setZipCode("");
        setCountry("");
        setRequireGeofence(false);
    }

    public boolean isRequireGeofence() {
        return requireGeofence;
    }

    public void setRequireGeofence(boolean requireGeofence) {
        this.requireGeofence = requireGeofence;
    }


    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * The stored long is widened to float on return.
     */
    public float getRadius() {
        return radius;
    }

    public void setRadius(long radius) {
        this.radius = radius;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getDateUpdated() {
        return dateUpdated;
    }

    public void setDateUpdated(Date dateUpdated) {
        this.dateUpdated = dateUpdated;
    }

    public boolean isLockedForEditing() {
        return lockedForEditing;
    }

    public void setLockedForEditing(boolean lockedForEditing) {
        this.lockedForEditing = lockedForEditing;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getJobCode() {
        return jobCode;
    }

    public void setJobCode(String jobCode) {
        this.jobCode = jobCode;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCity() {
        return this.city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getState() {
        return this.state;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountry() {
        return this.country;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getStreet() {
        return this.street;
    }

    /**
     * jobId >= 0 includes unsynced jobs whose jobId is 0. The copies stay readable after the
     * instance is closed, and the list is empty when no jobs are stored.
     */
    public static List<Job> getAllJobs() {
        Realm realm = Realm.getDefaultInstance();
        List<Job> jobs = new ArrayList<>();
        try {
            jobs.addAll(realm.copyFromRealm(realm.where(Job.class).greaterThanOrEqualTo("jobId", 0).findAll()));
        } finally {
            if (realm != null)
                realm.close();
        }
        return jobs;
    }

    public static String getJobName(int jobId) {
        Realm realm = Realm.getDefaultInstance();
        try {
            // The name is read while the instance is still open, and the finally block closes it
            // after the return value is computed; an unknown jobId yields "".
            Job job = realm.where(Job.class).equalTo("jobId", jobId).findFirst();
            if (job == null) {
                return "";
            }
            return job.getName();
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    @Nullable
    public static Job getJobWithLocalId(int localId) {
        Realm realm = Realm.getDefaultInstance();
        try {
            // A copy, because the stored job can no longer be read once the instance is closed.
            List<Job> jobs = realm.copyFromRealm(realm.where(Job.class).equalTo("id", localId).findAll());
            // Returns null when nothing matches, or the first match when several do.
            return jobs.isEmpty() ? null : jobs.get(0);
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    @Nullable
    public static Job getJobWithPermanentId(int jobId) {
        Realm realm = Realm.getDefaultInstance();
        try {
            // A copy, because the stored job can no longer be read once the instance is closed.
            List<Job> jobs = realm.copyFromRealm(realm.where(Job.class).equalTo("jobId", jobId).findAll());
            // Returns null when no job has this jobId.
            return jobs.isEmpty() ? null : jobs.get(0);
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Sends jobId when one is assigned and otherwise the local id under temporaryId. Dates go out
     * as whole seconds through integer division, so 1999 ms becomes 1. Both dates must be set,
     * through newJob or updateFromJson, because only JSONException is caught here.
     */
    public JSONObject toJson() {
        JSONObject jobJson = new JSONObject();
        try {
            if (this.jobId != 0) { //Job has valid jobId
                jobJson.put(JOB_ID, this.jobId);
            } else {
                jobJson.put(TEMPORARY_ID, this.id);
            }

            jobJson.put(DATE_CREATED, getDateCreated().getTime() / 1000);
            jobJson.put(DATE_UPDATED, getDateUpdated().getTime() / 1000);
            jobJson.put(JOB_NAME, name);
            // Null strings are sent as "", so the server always receives every address key.
            jobJson.put(JOB_CODE, jobCode != null ? jobCode : "");
            jobJson.put(REQUIRE_GEOFENCE, requireGeofence);
            jobJson.put(RADIUS, radius);
            jobJson.put(LONGITUDE, longitude);
            jobJson.put(LATITUDE, latitude);

            JSONObject address = new JSONObject();
            address.put(STREET, street != null ? street : "");
            address.put(CITY, city != null ? city : "");
            address.put(STATE, state != null ? state : "");
            address.put(ZIP_CODE, zipCode != null ? zipCode : "");
            address.put(COUNTRY, country != null ? country : "");
            jobJson.put(ADDRESS, address);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobJson;
    }

    public boolean isShouldSync() {
        return shouldSync;
    }

    public void setShouldSync(boolean shouldSync) {
        this.shouldSync = shouldSync;
    }

    /** Modify attributes of the job: **/
    public void modifyName(String jobName) {
        this.setName(jobName);
        this.setShouldSync(true);
        this.setDateUpdated(new Date());
    }

    public void modifyStreet(String street) {
        this.setStreet(street);
        this.setShouldSync(true);
        this.setDateUpdated(new Date());
    }

    public void modifyCity(String city) {
        this.setCity(city);
        this.setShouldSync(true);
        this.setDateUpdated(new Date());
    }

    public void modifyState(String state) {
        this.setState(state);
        this.setShouldSync(true);
        this.setDateUpdated(new Date());
    }

    public void modifyZip(String zip) {
        this.setZipCode(zip);
        this.setShouldSync(true);
        this.setDateUpdated(new Date());
    }

    public void modifyCountry(String country) {
        this.setCountry(country);
        this.setShouldSync(true);
        this.setDateUpdated(new Date());
    }

    public void modifyRadius(long radius) {
        this.setRadius(radius);
        this.setShouldSync(true);
        this.setDateUpdated(new Date());
    }

    public void modifyJobCode(String jobCode) {
        this.setJobCode(jobCode);
        this.setShouldSync(true);
        this.setDateUpdated(new Date());
    }

    public void modifyRequireGeofence(boolean shouldRequire) {
        this.setRequireGeofence(shouldRequire);
        this.setShouldSync(true);
        this.setDateUpdated(new Date());
    }

    /** End job modifications **/

    public boolean isValidJob() {
        if (this.name.length() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Sends the single-line address to GeocoderService and gets the answer back through a
     * ResultReceiver. That receiver's Handler is bound to the calling thread's Looper, so it must
     * be called from a thread that has one. On success, the stored job with localId is reloaded,
     * given the new coordinates and written back by primary key. On failure, the listener gets the
     * service's error code, and Bundle.getInt returns 0 when that code is absent.
     */
    public void setCoordinateFromAddress(final int localId, @NonNull final Context context, @android.support.annotation.Nullable final GeocodeListener listener) {
        Intent intent = new Intent(context, GeocoderService.class);
        intent.putExtra(GeocoderService.EXTRA_SERVICE, GeocoderService.SERVICE_GEOCODE);
        intent.putExtra(GeocoderService.EXTRA_ADDRESS, singleLineAddress());
        intent.putExtra(GeocoderService.RECEIVER, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode == GeocoderService.STATUS_SUCCESS) {
                    Address addr = resultData.getParcelable(GeocoderService.RESULT_ADDRESS);
                    if (addr == null) {
                        // A success status without an address is treated as a broken contract
                        // rather than as a failure.
                        throw new IllegalStateException("Result address should exist on success");
                    }
                    // Do the operation inside a transaction
                    Realm realm = Realm.getDefaultInstance();
                    try {
                        realm.executeTransaction(transactionRealm -> {
                            // getJobWithLocalId returns a detached copy, so a job with localId
                            // must already be stored, and insertOrUpdate writes the copy back over
                            // the existing row.
                            Job job = Job.getJobWithLocalId(localId);
                            job.setLongitude(addr.getLongitude());
                            job.setLatitude(addr.getLatitude());
                            realm.insertOrUpdate(job);
                        });
                    } finally {
                        if (realm != null) {
                            realm.close();
                        }
                    }
                    if (listener != null) {
                        // The listener receives this object, whose own coordinates are not changed
                        // by this callback.
                        listener.onGeocodeSuccess(Job.this);
                    }
                } else {
                    if (listener != null) {
                        int errorCode = resultData.getInt(GeocoderService.RESULT_ERROR_CODE);
                        listener.onGeocodeFail(Job.this, errorCode);
                    }
                }
            }
        });
        context.startService(intent);
    }

    /**
     * Joins the non-empty parts with commas, puts the zip after a space when a city or state
     * precedes it, and otherwise puts it after a comma or alone. Street "A St", city "B", state
     * "C" and zip "123" give "A St, B, C 123". Street "A St" with zip "123" gives "A St, 123", and
     * a zip alone gives "123".
     */
    public String singleLineAddress() {
        String address = "";
        if (!TextUtils.isEmpty(street)) {
            address += street;
        }
        if (!TextUtils.isEmpty(city)) {
            address += commaSeparator(!address.isEmpty());
            address += city;
        }
        if (!TextUtils.isEmpty(state)) {
            address += commaSeparator(!address.isEmpty());
            address += state;
        }
        if (!TextUtils.isEmpty(zipCode)) {
            // Comma before the zip only when it follows the street alone; a space after a city or state
            if (!TextUtils.isEmpty(city) || !TextUtils.isEmpty(state)) address += " ";
            address += commaSeparator(!(address.isEmpty() || !TextUtils.isEmpty(city) || !TextUtils.isEmpty(state)));
            address += zipCode;
        }
        return address;
    }

    /**
     * Returns ", " or an empty string, so callers can append the result without checking it first.
     */
    private String commaSeparator(boolean addComma) {
        return addComma ? ", " : "";
    }

    /**
     * Returns one more than the highest local id stored, so a maximum of 7 gives 8. An empty table
     * yields a null maximum, and the caught exception also falls back to 1.
     */
    public static int getNextKey(Realm realm) {
        try {
            Number currentIdNum = realm.where(Job.class).max(JOB_ID);
            int nextId;
            if (currentIdNum == null) {
                nextId = 1;
            } else {
                nextId = currentIdNum.intValue() + 1;
            }
            return nextId;
        } catch (ArrayIndexOutOfBoundsException e) {//No jobs created yet
            return 1;
        }
    }

    /**
     * Callbacks from setCoordinateFromAddress, delivered on the thread that started the geocoding.
     */
    public interface GeocodeListener {
        void onGeocodeSuccess(@NonNull Job job);

        void onGeocodeFail(@NonNull Job job, int resultCode);
    }

}
