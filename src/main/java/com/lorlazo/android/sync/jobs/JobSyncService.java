/*
 * Hosts a single shared JobSyncAdapter whose binder is handed to the sync framework, and offers
 * static helpers that run or schedule syncs through SyncServiceUtils under the jobs provider
 * authority read from resources. removeDeletedJobIds strips handled ids from the cached
 * deleted-job set and saves what remains to shared preferences.
 */
package com.lorlazo.android.sync.jobs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.lorlazo.android.Application;
import com.lorlazo.android.GlobalCache;
import com.lorlazo.android.sync.SyncServiceUtils;
import com.lorlazo.lorlazo_android.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A service that hosts the job sync adapter and exposes helpers for scheduling job synchronization.
 */
public class JobSyncService extends Service {
    private static final int PERIODIC_SYNC_INTERVAL = 60;

    // Storage for an instance of the sync adapter
    private static JobSyncAdapter sJobSyncAdapter = null;

    // Object to use as a thread-safe lock
    private static final Object sSyncAdapterLock = new Object();

    @Override
    public void onCreate() {
        /*
         * Create the sync adapter as a singleton.
         */
        synchronized (sSyncAdapterLock) {
            // The adapter is static, so a later onCreate on a new service instance reuses the
            // first adapter instead of building another.
            if (sJobSyncAdapter == null) {
                sJobSyncAdapter = new JobSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Android calls onCreate before onBind, so the adapter has been set by this point.
        return sJobSyncAdapter.getSyncAdapterBinder();
    }

    public static void requestSync() {
        SyncServiceUtils.requestSync(Application.getInstance().getString(R.string.provider_authority_jobs));
    }

    public static void setSyncPeriodically(boolean synchPeriodically) {
        if (synchPeriodically) {
            SyncServiceUtils.startSyncPeriodically(Application.getInstance().getString(R.string.provider_authority_jobs), PERIODIC_SYNC_INTERVAL);
        } else {
            SyncServiceUtils.stopSyncPeriodically(Application.getInstance().getString(R.string.provider_authority_jobs));
        }
    }

    /**
     * Null or empty ids leave preferences untouched. For example, ids {5, 12} with cached {"5",
     * "7"} stores {"7"}, and ids that are not in the cache are ignored.
     */
    static void removeDeletedJobIds(Set<Integer> ids) {
        if (ids != null && !ids.isEmpty()) {
            // Removal works on this new set, not on the set the cache returned.
            Set<String> deletedJobIds = new HashSet<>(GlobalCache.getInstance().getDeletedJobIds());

            // Convert list of integers back to strings.
            List<String> stringIds = new ArrayList<String>();
            for (Integer id : ids ) {
                stringIds.add(Integer.toString(id));
            }

            // The stored set holds strings, so removing the Integer ids directly would match
            // nothing.
            deletedJobIds.removeAll(stringIds);

            Application.getSharedPreferences().edit()
                    .putStringSet(GlobalCache.DELETED_JOB_IDS, deletedJobIds)
                    .apply();
        }
    }
}
