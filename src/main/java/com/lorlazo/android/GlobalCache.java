/*
 * Keeps the signed-in user's profile, role and company settings in the application's named
 * preferences file, with some values also memoized in fields. The name, email and role-name
 * getters load their field from preferences on first use. Their setters write only when the value
 * differs from what the getter returns, so preference writes happen only on real changes.
 * setCurrentUserInfo and setCurrentCompanyInfo copy values out of server JSON through those
 * setters, while company values and clock-in state are read straight from preferences on every
 * call. The shared instance comes from Application.getGlobalCache and is replaced when user data
 * is cleared, which resets the memoized fields.
 */
package com.lorlazo.android;

import android.text.TextUtils;

import com.lorlazo.android.management.whosworking.ClockedInUser;
import com.lorlazo.android.util.JsonHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GlobalCache {
    private static final String TAG = "GlobalCache";

    public static final String TOKEN = "TOKEN";
    private static final String USERNAME = "username";
    private static final String ROLE_ID = "roleId";
    private static final String ROLE_NAME = "roleName";
    private static final String USER_FIRST_NAME = "firstName";
    private static final String USER_LAST_NAME = "lastName";
    private static final String USER_EMAIL = "email";
    /**
     * The email is read from JSON under USER_EMAIL but stored in preferences under this
     * differently cased key.
     */
    private static final String EMAIL = "Email";
    private static final String CLOCKED_IN = "clockedIn";
    private static final String GEOFENCE_RADIUS = "geofenceRadius";
    private static final String PAY_RATE = "payRate";
    public static final String LAST_CLOCKED_IN_TIME_SHEET_ID = "LastClockedInTimeSheetId";
    public static final String DELETED_TIME_SHEET_IDS = "DeletedTimeSheetsIds";
    public static final String DELETED_JOB_IDS = "DeletedJobIds";
    public static final String USER_ID = "userId";
    private static final String REQUIRES_JOB = "requiresJob";
    private static final String COMPANY_DATE_FORMAT = "companyDateFormat";

    private String mUsername;
    private Integer mRoleId;
    private String mRoleName;
    private String mFirstName;
    private String mLastName;
    private String mEmail;
    private int mUserId;
    private boolean mClockedIn = false;
    public boolean isTimeSheetSyncing = false;
    public boolean isJobSyncing = false;
    public List<ClockedInUser> clockedInUsers = new ArrayList<>();

    /**
     * Delegates to the instance Application builds lazily, so after clearUserData this returns a
     * new object with empty fields.
     */
    public static final GlobalCache getInstance() {
        return Application.getGlobalCache();
    }

    public boolean hasCrucialData() {
        // -1 is the default getRoleId returns when no role id is stored, so this check needs both
        // a stored role and a non-empty email.
        return (getRoleId() != -1) && !TextUtils.isEmpty(getEmail());
    }

    public void setCurrentUserInfo(JSONObject jo) {
        setFirstName(JsonHelper.optString(jo,USER_FIRST_NAME));
        setLastName(JsonHelper.optString(jo,USER_LAST_NAME));
        setEmail(JsonHelper.optString(jo,USER_EMAIL));
        setRoleName(JsonHelper.optString(jo, ROLE_NAME));
        // getInt throws when a key is missing or not numeric. If roleId fails, userId is skipped
        // too because both share this try, while the string fields above are already stored.
        try {
            setRoleId(jo.getInt(ROLE_ID));
            setUserId(jo.getInt(USER_ID));
        } catch (JSONException ex){
            ex.printStackTrace();
        }
    }

    public void setCurrentCompanyInfo(JSONObject jo) {
        // If reading requiresJob throws, the radius and date format are not stored. Otherwise,
        // missing values fall back to a radius of 0 and the pattern MM/dd/yyyy.
        try {
            setRequiresJob(JsonHelper.optBoolean(jo, REQUIRES_JOB));
            setGeofenceRadius(jo.optInt(GEOFENCE_RADIUS, 0));
            setCompanyDateFormat(jo.optString(COMPANY_DATE_FORMAT, "MM/dd/yyyy"));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    private void setGeofenceRadius( int radius) {
        Application.getSharedPreferences().edit()
                .putInt(GEOFENCE_RADIUS, radius)
                .apply();
    }

    public int getGeofenceRadius() {
        // Returns the stored radius, or 0 when company info has never set one.
        return Application.getSharedPreferences().getInt(GEOFENCE_RADIUS, 0);
    }

    private void setRequiresJob(Boolean requiresJob) {
        Application.getSharedPreferences().edit()
                .putBoolean(REQUIRES_JOB, requiresJob)
                .apply();
    }

    public boolean getRequiresJob() {
        // Defaults to true, so a job is treated as required until company info has been stored.
        return Application.getSharedPreferences().getBoolean(REQUIRES_JOB, true);
    }

    public void setClockedIn(Boolean clockIn) {
        Application.getSharedPreferences().edit()
                .putBoolean(CLOCKED_IN, clockIn)
                .apply();
        mClockedIn = clockIn;
    }

    public void setCompanyDateFormat(String dateFormat) {
        Application.getSharedPreferences().edit().putString(COMPANY_DATE_FORMAT, dateFormat).apply();
    }

    public String getCompanyDateFormat() {
        return Application.getSharedPreferences().getString(COMPANY_DATE_FORMAT, "MM/dd/yyyy");
    }

    public void setLastTimeSheetId(String timeSheetId) {
        Application.getSharedPreferences().edit()
                .putString(LAST_CLOCKED_IN_TIME_SHEET_ID, timeSheetId)
                .apply();
    }

    public String getLastTimeSheetId() {
        // Returns an empty string, not null, when no time sheet id has been stored.
        return Application.getSharedPreferences().getString(LAST_CLOCKED_IN_TIME_SHEET_ID, "");
    }

    public Boolean getClockedIn() {
        return Application.getSharedPreferences().getBoolean(CLOCKED_IN, false);
    }

    public void setUsername(String username) {
        // Compares against getUsername, which loads the stored value first, so an unchanged name
        // causes no preference write.
        if (!TextUtils.equals(username, getUsername())) {
            Application.getSharedPreferences().edit()
                    .putString(USERNAME, username)
                    .apply();
            mUsername = username;
        }
    }

    public String getUsername() {
        if ( mUsername == null) {
            mUsername = Application.getSharedPreferences().getString(USERNAME, "");
        }
        return mUsername;
    }

    public void setRoleId(int roleId) {
        if (roleId != getRoleId()) {
            Application.getSharedPreferences().edit()
                    .putInt(ROLE_ID, roleId)
                    .apply();
            mRoleId = roleId;
        }
    }

    public int getRoleId() {
        if ( mRoleId == null) {
            mRoleId = 0;
        }
        if( mRoleId != null || mRoleId != 0) {
            mRoleId = Application.getSharedPreferences().getInt(ROLE_ID, -1);
        }
        return mRoleId;
    }

    public void setRoleName(String roleName) {
        if (!TextUtils.equals(roleName, getRoleName())) {
            Application.getSharedPreferences().edit()
                    .putString(ROLE_NAME, roleName)
                    .apply();
            mRoleName = roleName;
        }
    }

    public String getRoleName() {
        if ( mRoleName == null) {
            mRoleName = Application.getSharedPreferences().getString(ROLE_NAME, "");
        }
        return mRoleName;
    }

    public  String getFirstName() {
        if ( mFirstName == null) {
            mFirstName = Application.getSharedPreferences().getString(USER_FIRST_NAME, "");
        }
        return mFirstName;
    }

    private void setFirstName(String firstName) {
        if (!TextUtils.equals(firstName, getFirstName())) {
            Application.getSharedPreferences().edit()
                    .putString(USER_FIRST_NAME, firstName)
                    .apply();
            mFirstName = firstName;
        }
    }

    public  String getLastName() {
        if ( mLastName == null) {
            mLastName = Application.getSharedPreferences().getString(USER_LAST_NAME, "");
        }
        return mLastName;
    }

    private void setLastName(String lastName) {
        if (!TextUtils.equals(lastName, getLastName())) {
            Application.getSharedPreferences().edit()
                    .putString(USER_LAST_NAME, lastName)
                    .apply();
            mLastName = lastName;
        }
    }

    public  String getFullName() {
        // Example: first name "Ann" and last name "Lee" give "Ann Lee"; an empty last name gives
        // just "Ann" with no trailing space.
        if(!getLastName().equals("")) {
            return getFirstName()+" "+getLastName();
        } else  {
            return getFirstName();
        }
    }

    public  String getEmail() {
        if ( mEmail == null) {
            mEmail = Application.getSharedPreferences().getString(EMAIL, "");
        }
        return mEmail;
    }

    private void setEmail(String email) {
        if (!TextUtils.equals(email, getEmail())) {
            Application.getSharedPreferences().edit()
                    .putString(EMAIL, email)
                    .apply();
            mEmail = email;
        }
    }

    public int getUserId() {
        // 0 means the id is not loaded yet, and it is also the stored default, so an unset id is
        // reread from preferences on every call.
        if (mUserId == 0) {
            mUserId = Application.getSharedPreferences().getInt(USER_ID, 0);
        }
        return mUserId;
    }

    public void setUserId(int userId) {
        // Writes only while this instance still holds 0. Once an id has been set or loaded, later
        // calls leave it unchanged until clearUserData replaces the instance.
        if (mUserId == 0) {
            Application.getSharedPreferences().edit()
                    .putInt(USER_ID, userId)
                    .apply();
            mUserId = userId;
        }
    }

    public Set<String> getDeletedTimeSheetIds() {
        return Application.getSharedPreferences().getStringSet(DELETED_TIME_SHEET_IDS, new HashSet<String>());
    }

    public Set<String> getDeletedJobIds() {
        return Application.getSharedPreferences().getStringSet(DELETED_JOB_IDS, new HashSet<String>());
    }

    public void addDeletedJobId(String id) {
        // Copy the set: the instance returned by SharedPreferences must not be modified in place
        Set<String> ids = new HashSet<>(getDeletedJobIds());
        // The set absorbs duplicates, so adding the same id twice stores it once.
        ids.add(id);
        Application.getSharedPreferences().edit().putStringSet(DELETED_JOB_IDS, ids).apply();
    }

    public void setWhoIsClockedIn(List<ClockedInUser> clockedInUsers) {
        // Empties the old list in place, so code still holding it sees an empty list, then keeps a
        // reference to the caller's list rather than a copy.
        this.clockedInUsers.clear();
        this.clockedInUsers = clockedInUsers;
    }
    public static void clearSharedPreferences() {
        // Removes every key in the named file, including the token, so Application.isLoggedIn
        // returns false afterwards.
        Application.getSharedPreferences().edit().clear().apply();
    }
}
