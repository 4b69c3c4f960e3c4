/*
 * Exercises ServiceCalls after a real sign-in against the server that AppTestCase starts. The
 * tests cover a profile request with the stored token, a token refused after logout, the no-token
 * path that also cancels periodic syncs, and a timesheet sync with null arguments. Answers from
 * either callback land in the shared answers list, and each test waits by idling the main looper
 * until an answer arrives. AuthFailures counts AuthenticationFailedEvent posts, so each failure
 * can be checked to post exactly once.
 */
package com.lorlazo.android.api;

import android.accounts.Account;
import android.content.ContentResolver;

import com.lorlazo.android.AppTestCase;
import com.lorlazo.android.Application;
import com.lorlazo.android.GlobalCache;
import com.lorlazo.android.events.EventBus;
import com.lorlazo.android.events.OneWayEvents;
import com.lorlazo.lorlazo_android.R;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ServiceCallsTest extends AppTestCase {

    public static class AuthFailures {
        int count;

        @Subscribe
        public void on(OneWayEvents.AuthenticationFailedEvent event) {
            count++;
        }
    }

    /**
     * Both the success and the error callback add here, so the type of the first entry tells which
     * one fired.
     */
    private final List<Object> answers = new ArrayList<>();

    private void callProfile() {
        // Cleared first so that the wait below ends only on this call's answer.
        answers.clear();
        ServiceCalls.getInstance().profileSync(answers::add, answers::add);
        waitFor(() -> !answers.isEmpty());
    }

    // The saved token is sent as Bearer; after logout the server refuses it (401): cleared, event posted.
    @Test
    public void savedTokenIsSentAndALoggedOutOneIsCleared() throws Exception {
        signIn("worker@example.com", "worker-pass");
        AuthFailures failures = new AuthFailures();
        EventBus.getInstance().register(failures);

        callProfile();
        // A successful answer is a JSONObject holding the user under data.userInfo.
        JSONObject user = ((JSONObject) answers.get(0)).getJSONObject("data").getJSONObject("userInfo");
        assertEquals("worker@example.com", user.getString("email"));

        answers.clear();
        ServiceCalls.getInstance().logout(answers::add, answers::add);
        waitFor(() -> !answers.isEmpty());
        // Logout itself answers with JSON, so the error that follows comes from the profile
        // request with the refused token.
        assertTrue(answers.get(0) instanceof JSONObject);
        callProfile();
        assertTrue(answers.get(0) instanceof ServiceCalls.ServiceCallError);
        assertNull(Application.getSharedPreferences().getString(GlobalCache.TOKEN, null));
        assertEquals(1, failures.count);
        EventBus.getInstance().unregister(failures);
    }

    // With no token nothing is sent; the event is posted, periodic syncs are cancelled and the caller gets an error.
    @Test
    public void missingTokenFailsAndCancelsPeriodicSyncs() {
        signIn("worker@example.com", "worker-pass");
        // After the two syncs the job authority has one periodic sync, which is the baseline the
        // cancellation is measured against.
        runSync(Application.getJobSyncAdapter());
        runSync(Application.getTimesheetSyncAdapter());
        Account account = Application.getAccount();
        String jobs = Application.getInstance().getString(R.string.provider_authority_jobs);
        String timesheets = Application.getInstance().getString(R.string.provider_authority_timesheets);
        assertEquals(1, ContentResolver.getPeriodicSyncs(account, jobs).size());
        AuthFailures failures = new AuthFailures();
        EventBus.getInstance().register(failures);

        // commit() writes synchronously, so the next call already sees no token.
        Application.getSharedPreferences().edit().remove(GlobalCache.TOKEN).commit();
        callProfile();
        assertTrue(answers.get(0) instanceof ServiceCalls.ServiceCallError);
        assertEquals(1, failures.count);
        assertTrue(ContentResolver.getPeriodicSyncs(account, jobs).isEmpty());
        assertTrue(ContentResolver.getPeriodicSyncs(account, timesheets).isEmpty());
        EventBus.getInstance().unregister(failures);
    }

    // A timesheet sync with no modified-since date (as a first sync may be) is still sent and answered.
    @Test
    public void timesheetSyncWithoutModifiedSinceIsAnswered() {
        signIn("worker@example.com", "worker-pass");
        // All four leading arguments are null; a JSONObject answer shows that the request was
        // still sent and accepted.
        ServiceCalls.getInstance().syncTimesheets(null, null, null, null, answers::add, answers::add);
        waitFor(() -> !answers.isEmpty());
        assertTrue(answers.get(0) instanceof JSONObject);
    }
}
