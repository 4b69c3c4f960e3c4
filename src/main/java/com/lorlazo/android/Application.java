/*
 * Starts process-wide state. onCreate stores the running instance in a static field and configures
 * Realm, and the static getters build each shared service the first time it is requested.
 * Preferences, the account lookup and the sync adapters all reach the platform through that stored
 * instance, so they work only after onCreate has run. clearDataForNewUser wipes stored data when a
 * different user id signs in.
 */
package com.lorlazo.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.lorlazo.android.api.ServiceCalls;
import com.lorlazo.android.auth.AuthenticationService;
import com.lorlazo.android.locationmanager.LocationManagerImpl;
import com.lorlazo.android.sync.jobs.JobSyncAdapter;
import com.lorlazo.android.sync.timesheets.TimesheetSyncAdapter;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class Application extends MultiDexApplication {

    private static final String TAG = Application.class.getSimpleName();
    private static final String SHARED_PREFS_NAME = "com.lorlazo.Application";
    private static final String KEY_USER_ID = "data_user_id";
    private static final String API_KEY = "Lorlazo_API_Key";

    private static Application sInstance;
    private static volatile TimesheetSyncAdapter sTimesheetSyncAdapter;
    private static volatile JobSyncAdapter sJobSyncAdapter;
    private static volatile ServiceCalls sServiceCalls;
    private static volatile GlobalCache sGlobalCache;
    private static volatile LocationManagerImpl sLocationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first because isLoggedIn, called just below, reaches preferences through this
        // static reference.
        sInstance = this;

        initializeRealm();

        if (isLoggedIn()) {
            logUser();
        }
    }

    private void initializeRealm() {
        Realm.init(this);
        // Uses schema version 2 with deleteRealmIfMigrationNeeded, so when the stored schema
        // differs Realm deletes the local database file instead of migrating it, and locally held
        // records are lost.
        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder()
                .schemaVersion(2)
                .deleteRealmIfMigrationNeeded()
                .build();
        Realm.setDefaultConfiguration(realmConfiguration);
    }

    public static Application getInstance() {
        return sInstance;
    }

    @Nullable
    public static Account getAccount() {
        final AccountManager accountManager = AccountManager.get(sInstance);
        final Account[] accounts = accountManager.getAccountsByType(AuthenticationService.ACCOUNT_TYPE);

        // Returns null when no account of this type exists; more than one account is treated as an
        // error rather than picking one of them.
        if (accounts.length > 1) {
            throw new IllegalStateException("We only allow a single Lorlazo account");
        }

        return accounts.length == 0? null : accounts[0];
    }

    public static boolean isLoggedIn() {
        // Only a missing token counts as logged out; an empty stored string still counts as logged
        // in.
        final String token = Application.getSharedPreferences().getString(GlobalCache.TOKEN, null);
        return  token != null;
    }

    public static SharedPreferences getSharedPreferences() {
        return sInstance.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void clearDataForNewUser(String newUserId) {
        final SharedPreferences preferences = getSharedPreferences();
        final String oldUserId = preferences.getString(KEY_USER_ID, null);
        // Data is cleared only if a previous id exists and differs. On a first sign-in (nothing
        // stored), or when the same user signs in again, data is kept. Example: with "42" stored,
        // the new id "57" clears everything and then "57" is saved.
        if(oldUserId != null && !TextUtils.equals(oldUserId, newUserId)) {
            clearUserData();
        }
        // Must run after any clear, because clearUserData also empties this preferences file and
        // would otherwise erase the new id.
        preferences.edit().putString(KEY_USER_ID, newUserId).apply();
    }

    private static void clearUserData() {
        PreferenceManager.getDefaultSharedPreferences(sInstance).edit()
                .clear()
                .apply();
        GlobalCache.clearSharedPreferences();
        // Dropping the instance discards its memoized name, role and email, so the next
        // getGlobalCache builds a new one that rereads preferences.
        sGlobalCache = null;
    }

    public static ServiceCalls getServiceCalls() {
        // Double-checked locking: the volatile field lets the unlocked fast path see a fully built
        // object, and the second check inside the lock stops two threads from each creating one.
        if(sServiceCalls == null) {
            synchronized (ServiceCalls.class) {
                if(sServiceCalls == null) sServiceCalls = new ServiceCalls();
            }
        }
       return sServiceCalls;
    }

    public static TimesheetSyncAdapter getTimesheetSyncAdapter() {
            if(sTimesheetSyncAdapter == null) {
                // Locks on ServiceCalls.class, the same monitor used by getServiceCalls and
                // getJobSyncAdapter, so these three lazy builds serialize against each other.
                synchronized (ServiceCalls.class) {
                    if(sTimesheetSyncAdapter == null) sTimesheetSyncAdapter = new TimesheetSyncAdapter(getInstance().getApplicationContext(), true);
                }
            }
                return sTimesheetSyncAdapter;
    }

    public static JobSyncAdapter getJobSyncAdapter() {
        if(sJobSyncAdapter == null) {
            synchronized (ServiceCalls.class) {
                if(sJobSyncAdapter == null) sJobSyncAdapter = new JobSyncAdapter(getInstance().getApplicationContext(), true);
            }
        }
        return sJobSyncAdapter;
    }

    public static GlobalCache getGlobalCache() {
        if(sGlobalCache == null) {
            synchronized (GlobalCache.class) {
                if(sGlobalCache == null) sGlobalCache = new GlobalCache();
            }
        }
        return sGlobalCache;
    }

    public static LocationManagerImpl getLocationManager() {
        if(sLocationManager == null) {
            synchronized (LocationManagerImpl.class) {
                if(sLocationManager == null) sLocationManager = new LocationManagerImpl();
            }
        }
        return sLocationManager;
    }

    public static void logUser() {
    }
}
