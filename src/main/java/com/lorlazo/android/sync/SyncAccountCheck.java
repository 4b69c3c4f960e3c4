package com.lorlazo.android.sync;

import com.lorlazo.android.Application;

/**
 * Shared sync constant plus the check that the cache holds crucial account data.
 */
public class SyncAccountCheck {

    /**
     * The magical values used to cancel all syncs.
     */
    public static final long CANCEL_SYNC_VALUE = 0;

    public static boolean hasCrucialData() {
        return Application.getGlobalCache().hasCrucialData();
    }
}
