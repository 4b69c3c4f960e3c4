/*
 * Checks that a profile sync rebuilds the cached user and company data after clearDataForNewUser
 * has wiped it. The saved token is written back after the wipe so the sync can still authenticate.
 * The empty full name asserted before the sync shows the cache really was cleared.
 */
package com.lorlazo.android.sync.profile;

import com.lorlazo.android.AppTestCase;
import com.lorlazo.android.Application;
import com.lorlazo.android.GlobalCache;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ProfileSyncTest extends AppTestCase {

    // After the cached user data is wiped, a profile sync caches the user's names and company rules again.
    @Test
    public void profileSyncCachesUserAndCompany() {
        signIn("solo@example.org", "solo-pass");
        String token = Application.getSharedPreferences().getString(GlobalCache.TOKEN, null);
        Application.clearDataForNewUser("another user");
        Application.getSharedPreferences().edit().putString(GlobalCache.TOKEN, token).commit();
        assertEquals("", GlobalCache.getInstance().getFullName());

        // The adapter is built directly here rather than taken from Application.
        runSync(new ProfileSyncAdapter(Application.getInstance(), true));
        assertEquals("Sam Solo", GlobalCache.getInstance().getFullName());
        assertEquals("Manager", GlobalCache.getInstance().getRoleName());
        assertFalse(GlobalCache.getInstance().getRequiresJob());
        assertEquals("dd/MM/yyyy", GlobalCache.getInstance().getCompanyDateFormat());
    }
}
