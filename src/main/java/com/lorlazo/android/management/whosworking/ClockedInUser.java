/*
 * Holds one clocked-in user, built either from a server JSON object or from a Parcel, so it can
 * travel inside a fragment's Bundle. The JSON constructor reads name and job leniently through
 * JsonHelper.optString, then reads the id, location flag, coordinates and clock-in time strictly.
 * A JSONException or ParseException is printed and stops the remaining reads, so later fields keep
 * their defaults. getCoordinates and getMarker turn the stored fields into map objects.
 */
package com.lorlazo.android.management.whosworking;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorlazo.android.util.JsonHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a user who is clocked in, with the job, clock-in location and start time.
 */
public class ClockedInUser implements Parcelable {

    private String fullName;
    private String jobName;
    private double longitude;
    private double latitude;
    private int userId;
    private boolean locationAvailable;
    private Date startDate;

    public ClockedInUser(JSONObject clockedInUserJson) {
        setFullName(JsonHelper.optString(clockedInUserJson, "userName"));
        setJobName(JsonHelper.optString(clockedInUserJson, "jobName"));
        try {
            // Order matters: if userId is missing, the flag, coordinates and start time are all
            // skipped, leaving locationAvailable false and startDate null.
            setUserId(clockedInUserJson.getInt("userId"));
            // showMap arrives as an int, and only 1 marks the location as available; 0 or 2 both
            // give false.
            setLocationAvailable(clockedInUserJson.getInt("showMap"));
            if (isLocationAvailable()) {
                // Coordinates are read only when the flag is set; otherwise both stay 0.0.
                longitude = clockedInUserJson.getDouble("clockInLongitude");
                latitude = clockedInUserJson.getDouble("clockInLatitude");
            }
            // hh is the 1–12 hour and a is the AM/PM marker, so the server string must carry that
            // marker; parsing uses the default locale and time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
            setStartDate(dateFormat.parse(clockedInUserJson.getString("clockedInAt")));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * When no location was read, this is (0.0, 0.0).
     */
    public LatLng getCoordinates() {
        return new LatLng(latitude, longitude);
    }

    public String getFullName() {
        return fullName;
    }

    private void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getJobName() {
        return jobName;
    }

    private void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public boolean isLocationAvailable() {
        return locationAvailable;
    }

    private void setLocationAvailable(int locationAvailable) {
        this.locationAvailable = (locationAvailable == 1);
    }

    public Date getStartDate() {
        return startDate;
    }

    public String getStartDateString() {
        // Month abbreviation, day and 12-hour time, with no year; empty when no time was read.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM d, h:mm a");
        return startDate == null ? "" : simpleDateFormat.format(startDate);
    }

    private void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getUserId() {
        return userId;
    }

    /**
     * The title is the formatted start time, which is empty when none was parsed, and a null job
     * name becomes an empty snippet.
     */
    public MarkerOptions getMarker() {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(latitude, longitude));
        markerOptions.title(getStartDateString());
        String snippet = (getJobName() != null) ? getJobName() : "";
        markerOptions.snippet(snippet);
        return markerOptions;
    }

    /**
     * Parcelable requires this CREATOR so a Bundle can rebuild instances; newArray returns an
     * array of nulls of the requested size.
     */
    public static final Creator<ClockedInUser> CREATOR = new Creator<ClockedInUser>() {
        @Override
        public ClockedInUser createFromParcel(Parcel in) {
            return new ClockedInUser(in);
        }

        @Override
        public ClockedInUser[] newArray(int size) {
            return new ClockedInUser[size];
        }
    };

    /**
     * Field order here must match the Parcel constructor exactly. The flag travels as 1 or 0 and
     * the start time as epoch milliseconds, or Long.MIN_VALUE when there is none.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(fullName);
        parcel.writeString(jobName);
        parcel.writeDouble(longitude);
        parcel.writeDouble(latitude);
        parcel.writeInt(userId);
        parcel.writeInt(locationAvailable ? 1 : 0);
        parcel.writeLong(startDate == null ? Long.MIN_VALUE : startDate.getTime());
    }

    public ClockedInUser(Parcel in) {
        fullName = in.readString();
        jobName = in.readString();
        longitude = in.readDouble();
        latitude = in.readDouble();
        userId = in.readInt();
        locationAvailable = in.readInt() == 1;
        long start = in.readLong();
        startDate = start == Long.MIN_VALUE ? null : new Date(start);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no special objects such as file descriptors.
        return 0;
    }
}
