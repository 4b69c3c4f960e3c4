/*
 * Checks GlobalCache's user and company rules, starting from the fresh cache that AppTestCase
 * resets before each test.
 */
package com.lorlazo.android;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GlobalCacheRulesTest extends AppTestCase {

    // GlobalCache rules: a job is required until the company says otherwise; full name; a profile without a role or an email is not enough to sync.
    @Test
    public void cachedUserAndCompanyRules() throws Exception {
        GlobalCache cache = GlobalCache.getInstance();
        assertTrue(cache.getRequiresJob());
        assertFalse(cache.hasCrucialData());

        // An empty last name gives just the first name, with no trailing space.
        cache.setCurrentUserInfo(new JSONObject().put("firstName", "Cher").put("lastName", "").put("email", "cher@example.com"));
        assertEquals("Cher", cache.getFullName());
        assertFalse(cache.hasCrucialData());
        // This update holds only the role and user id, and crucial data is still missing, so
        // fields sent in separate updates are not combined.
        cache.setCurrentUserInfo(new JSONObject().put("roleId", 2).put("userId", 102));
        assertFalse(cache.hasCrucialData());

        cache.setCurrentUserInfo(new JSONObject().put("firstName", "Walt").put("lastName", "Worker")
                .put("email", "worker@example.com").put("roleId", 2).put("userId", 102));
        assertEquals("Walt Worker", cache.getFullName());
        assertTrue(cache.hasCrucialData());

        // A requiresJob of 0 turns the requirement off; the date format stays at its default
        // because the company info gives none.
        cache.setCurrentCompanyInfo(new JSONObject().put("requiresJob", 0));
        assertFalse(cache.getRequiresJob());
        assertEquals("MM/dd/yyyy", cache.getCompanyDateFormat());
    }
}
