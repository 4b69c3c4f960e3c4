/*
 * Checks the settings screen opened from the bottom navigation. The account info button shows the
 * signed-in user's profile. The sync button requests one manual sync on each of the jobs,
 * timesheets and profile authorities. Contact-us shows an error snackbar when nothing handles a
 * mailto intent, and starts a feedback mail otherwise. Sync requests are read from the shadow
 * content resolver and compared before and after the click, so requests made earlier do not affect
 * the counts.
 */
package com.lorlazo.android.settings;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.TextView;

import com.lorlazo.android.AppTestCase;
import com.lorlazo.android.nav.MainActivity;
import com.lorlazo.android.nav.TopLevelNavFragment;
import com.lorlazo.lorlazo_android.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen. */
public class SettingsTest extends AppTestCase {

    /**
     * Selects the settings item, idles the looper so the stack is shown, and returns the view of
     * the stack's top screen.
     */
    private static View openSettings(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_settings);
        shadowOf(Looper.getMainLooper()).idle();
        return stack(main).getTopFragment().getView();
    }

    private static TopLevelNavFragment stack(MainActivity main) {
        return (TopLevelNavFragment) main.getSupportFragmentManager().findFragmentByTag("MainActivity-stack-2");
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Counts sync requests for one authority, given as a string resource, returning 0 when none
     * was recorded.
     */
    private static int syncRequests(MainActivity main, int authority) {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(com.lorlazo.android.Application.getAccount(), main.getString(authority));
        return status == null ? 0 : status.syncRequests;
    }

    @Test
    public void accountInfoShowsTheCachedUserAndSyncAllRequestsTheThreeSyncs() {
        signIn("manager@example.com", "manager-pass");
        MainActivity main = startMain();
        View settings = openSettings(main);

        // The info screen is pushed onto the settings stack and shows the first name, last name,
        // email and role of the signed-in user.
        settings.findViewById(R.id.acctInfoButton).performClick();
        View info = stack(main).getTopFragment().getView();
        assertTrue(stack(main).getTopFragment() instanceof AccountInfoFragment);
        assertEquals("Mary", text(info, R.id.first_name_text));
        assertEquals("Manager", text(info, R.id.last_name_text));
        assertEquals("manager@example.com", text(info, R.id.email_text));
        assertEquals("Manager", text(info, R.id.role_text));

        int jobs = syncRequests(main, R.string.provider_authority_jobs);
        int timesheets = syncRequests(main, R.string.provider_authority_timesheets);
        int profile = syncRequests(main, R.string.provider_authority_profile);
        // One click adds exactly one request to each of the three authorities, and the profile
        // request carries the manual sync extra set to true.
        settings.findViewById(R.id.syncButton).performClick();
        assertEquals(jobs + 1, syncRequests(main, R.string.provider_authority_jobs));
        assertEquals(timesheets + 1, syncRequests(main, R.string.provider_authority_timesheets));
        assertEquals(profile + 1, syncRequests(main, R.string.provider_authority_profile));
        assertTrue(ShadowContentResolver.getStatus(com.lorlazo.android.Application.getAccount(), main.getString(R.string.provider_authority_profile))
                .syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
    }

    @Test
    public void contactUsSendsTheFeedbackMailOrShowsErrorEmail() {
        signIn("worker@example.com", "worker-pass");
        MainActivity main = startMain();
        View settings = openSettings(main);
        // Clears the activities started so far so the next check sees only what contact-us starts.
        shadowOf(main).clearNextStartedActivities();

        // With no mail handler installed, nothing is started and the snackbar shows error_email.
        settings.findViewById(R.id.contactUsButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.error_email), text(settings, R.id.snackbar_text));

        // Once an app handles mailto SENDTO, contact-us starts a SENDTO intent with one recipient,
        // a fixed subject and a body that starts with the user's name, username and role lines.
        installHandler(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        settings.findViewById(R.id.contactUsButton).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("info@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Android app feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("User: Walt Worker\nUsername: worker@example.com\nUser Role: Employee"));
    }
}
