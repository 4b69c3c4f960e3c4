package com.lorlazo.android.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;

import com.lorlazo.android.Application;

/**
 * Utility methods to deal with Android's SyncService API
 */
public class SyncServiceUtils {

    /**
     * Request sync immediately
     */
    public static void requestSync(String syncAuthority) {
        // Automatic sync is enabled only when an account exists.
        enableAutomaticSync(syncAuthority);
        final Account account = Application.getAccount();

        // Schedule sync to happen as soon as possible.
        final Bundle bundle = new Bundle();
        // Expedited puts the request ahead of others; manual makes it ignore the auto-sync
        // settings and backoff.
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);

        // request a sync immediately
        ContentResolver.requestSync(account, syncAuthority, bundle);
    }

    /**
     * Turn on sync periodically.
     */
    public static void startSyncPeriodically(String syncAuthority, int pollFrequencySec) {
        // pollFrequencySec is in seconds, e.g. 3600 for hourly.
        final Account account = Application.getAccount();
        enableAutomaticSync(syncAuthority);
        ContentResolver.addPeriodicSync(account, syncAuthority, Bundle.EMPTY, pollFrequencySec);
    }

    /**
     * Turn off periodic sync.
     */
    public static void stopSyncPeriodically(String syncAuthority) {
        // Removal matches account, authority and extras, so this must pass the same Bundle.EMPTY
        // used in startSyncPeriodically.
        final Account account = Application.getAccount();
        ContentResolver.removePeriodicSync(account, syncAuthority, Bundle.EMPTY);
    }

    /**
     * Turn on automatic sync
     */
    private static void enableAutomaticSync(String syncAuthority) {
        final Account account = Application.getAccount();
        if (account != null) {
            ContentResolver.setSyncAutomatically(account, syncAuthority, true);
        }
    }
}
