/*
 * Hosts the timesheet sync adapter for the system sync framework and keeps the sync bookkeeping.
 * onCreate builds one adapter shared by all service instances, and onBind hands out its binder.
 * The static helpers request or schedule syncs for the timesheet authority. They also read and
 * write sync timestamps and trim the pending-deletion set, which the adapter calls after a
 * successful reply.
 */
package com.lorlazo.android.sync.timesheets;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.lorlazo.android.Application;
import com.lorlazo.android.GlobalCache;
import com.lorlazo.android.sync.SyncServiceUtils;
import com.lorlazo.lorlazo_android.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class TimesheetSyncService extends Service {

    /**
     * Guards the lazy creation of the single adapter held in the static field below.
     */
    private static final Object sSyncAdapterLock = new Object();
    private static TimesheetSyncAdapter sTimesheetSyncAdapter;

    private static final String DELETED_TIMESHEET_IDS = "DeletedTimesheetIds";
    private static final String LAST_TIMESHEET_SYNC_DEVICE = "LastTimesheetSyncDevice";
    private static final String LAST_TIMESHEET_SYNC_SERVER = "LastTimesheetSyncServer";

    static private final String SHARED_PREFS_NAME = "com.lorlazo.TimesheetSyncService";

    private static final int PERIODIC_SYNC_INTERVAL = 60;

    @Override
    public void onCreate() {
        synchronized (sSyncAdapterLock) {
            if (sTimesheetSyncAdapter == null) {
                sTimesheetSyncAdapter = new TimesheetSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Relies on onCreate having set the static adapter; the framework calls onCreate before
        // onBind.
        return sTimesheetSyncAdapter.getSyncAdapterBinder();
    }

    public static void requestSync() {
        String authority = Application.getInstance().getString(R.string.provider_authority_timesheets);
        SyncServiceUtils.requestSync(authority);
    }

    /**
     * Called with true on every framework sync; the interval of 60 is passed to SyncServiceUtils
     * as it is.
     */
    public static void setSyncPeriodically(boolean isSync) {
        String authority = Application.getInstance().getString(R.string.provider_authority_timesheets);
        if (isSync) {
            SyncServiceUtils.startSyncPeriodically(authority, PERIODIC_SYNC_INTERVAL);
        } else {
            SyncServiceUtils.stopSyncPeriodically(authority);
        }
    }


    /* SharedPreferences */

    private static SharedPreferences getSharedPreferences() {
        // Private preferences file for this service's timestamps, kept apart from the application
        // preferences that hold the pending deletion ids.
        return Application.getInstance().getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Clears only the timestamps file; the pending deletion ids are stored elsewhere and stay
     * untouched.
     */
    public static void clearSharedPreferences() {
        getSharedPreferences().edit().clear().apply();
    }

    /**
     * Stored as epoch milliseconds; apply writes asynchronously.
     */
    static void setLastTimesheetSyncDevice(Date lastTimesheetSync) {
        setLastTimesheetSyncDevice(lastTimesheetSync.getTime());
    }

    private static void setLastTimesheetSyncDevice(long lastTimeSheetSyncTimeStamp) {
        getSharedPreferences().edit().putLong(LAST_TIMESHEET_SYNC_DEVICE, lastTimeSheetSyncTimeStamp).apply();
    }

    /**
     * Returns the epoch (0 ms) when no sync time has been stored.
     */
    static Date getLastTimesheetSyncDevice() {
        return new Date(getSharedPreferences().getLong(LAST_TIMESHEET_SYNC_DEVICE, 0));
    }

    static void setLastTimesheetSyncServer(Date lastTimesheetSync) {
        setLastTimesheetSyncServer(lastTimesheetSync.getTime());
    }

    private static void setLastTimesheetSyncServer(long lastTimeSheetSyncTimeStamp) {
        getSharedPreferences().edit().putLong(LAST_TIMESHEET_SYNC_SERVER, lastTimeSheetSyncTimeStamp).apply();
    }

    static Date getLastTimesheetSyncServer() {
        return new Date(getSharedPreferences().getLong(LAST_TIMESHEET_SYNC_SERVER, 0));
    }

    /**
     * Removes the ids sent in a successful sync from the pending deletions. It edits a new HashSet
     * copied from the GlobalCache set and turns each int into a string so that removeAll matches
     * the stored strings. It then writes the result to the application preferences; for example,
     * stored 5 and 9 minus 5 leaves 9. A null or empty argument writes nothing.
     */
    static void removeDeletedTimeSheetIds(Set<Integer> timeSheetIds) {
        if (timeSheetIds != null && !timeSheetIds.isEmpty()) {
            Set<String> ids = new HashSet<>(GlobalCache.getInstance().getDeletedTimeSheetIds());
            List<String> timeSheetIdsStrings = new ArrayList<>();
            for (int timeSheetId : timeSheetIds) {
                timeSheetIdsStrings.add(Integer.toString(timeSheetId));
            }
            ids.removeAll(timeSheetIdsStrings);
            Application.getSharedPreferences().edit().putStringSet(GlobalCache.DELETED_TIME_SHEET_IDS, ids).apply();
        }
    }
}
