package com.lorlazo.android.sync.profile;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.lorlazo.android.Application;
import com.lorlazo.android.sync.SyncServiceUtils;
import com.lorlazo.lorlazo_android.R;

/**
 * A service that hosts the profile sync adapter and exposes helpers for scheduling profile synchronization.
 */
public class ProfileSyncService extends Service {
    /**
     * 15 * 60 = 900, handed to SyncServiceUtils as the period for profile syncs.
     */
    private static final int PERIODIC_SYNC_INTERVAL = 15 * 60;

    // Storage for an instance of the sync adapter
    private static ProfileSyncAdapter sProfileSyncAdapter = null;

    // Object to use as a thread-safe lock
    private static final Object sSyncAdapterLock = new Object();

    @Override
    public void onCreate() {
        /*
         * Create the sync adapter as a singleton.
         */
        synchronized (sSyncAdapterLock) {
            // One adapter is shared by all instances of this service, and the lock stops
            // concurrent onCreate calls from creating two. The application context keeps the
            // adapter from holding on to the service.
            if (sProfileSyncAdapter == null) {
                sProfileSyncAdapter = new ProfileSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    public static void requestSync() {
        SyncServiceUtils.requestSync(Application.getInstance().getString(R.string.provider_authority_profile));
    }

    public static void setSyncPeriodically(boolean synchPeriodically) {
        if (synchPeriodically) {
            SyncServiceUtils.startSyncPeriodically(Application.getInstance().getString(R.string.provider_authority_profile), PERIODIC_SYNC_INTERVAL);
        } else {
            SyncServiceUtils.stopSyncPeriodically(Application.getInstance().getString(R.string.provider_authority_profile));
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // onCreate always runs before onBind, so the adapter exists here.
        return sProfileSyncAdapter.getSyncAdapterBinder();
    }
}
