/*
 * Drives the jobs management screens under Robolectric; each test starts signed in as a manager,
 * with jobs synced and the jobs list (row 1 of the management menu) open. Edits typed into
 * JobEditFragment are read back straight from Realm through stored. Sync requests for the jobs
 * authority are counted through the shadow content resolver and compared before and after an
 * action. Geocoding runs by handling the started GeocoderService intent synchronously, with
 * FakeGeocoder supplying the answer. Job names carry System.nanoTime() so each test's name is
 * distinct.
 */
package com.lorlazo.android.management.jobs;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.lorlazo.android.AppTestCase;
import com.lorlazo.android.Application;
import com.lorlazo.android.GlobalCache;
import com.lorlazo.android.nav.MainActivity;
import com.lorlazo.android.nav.Screens;
import com.lorlazo.android.realm.models.Job;
import com.lorlazo.android.util.FakeGeocoder;
import com.lorlazo.android.util.GeocoderService;
import com.lorlazo.lorlazo_android.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.Locale;

import io.realm.Realm;

import static com.lorlazo.android.nav.Screens.clickRow;
import static com.lorlazo.android.nav.Screens.rows;
import static com.lorlazo.android.nav.Screens.shown;
import static com.lorlazo.android.nav.Screens.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = FakeGeocoder.class)
public class JobsTest extends AppTestCase {

    private MainActivity mMain;

    /**
     * FakeGeocoder is reset first so an answer or query left by another test does not carry over;
     * the jobs sync runs before the activity starts, so the list shows the synced jobs.
     */
    @Before
    public void openJobs() {
        FakeGeocoder.reset();
        signIn("manager@example.com", "manager-pass");
        runSync(Application.getJobSyncAdapter());
        mMain = startMain();
        tab(mMain, R.id.nav_management);
        clickRow(mMain, R.id.managementListCard, 1);
    }

    /**
     * Presses the new-job menu item, idles the looper so the editor is pushed, and returns it; the
     * cast fails if another screen is on top.
     */
    private JobEditFragment newJob() {
        shadowOf(mMain).clickMenuItem(R.id.action_new_job);
        Screens.idle();
        return (JobEditFragment) shown(mMain);
    }

    private static void type(JobEditFragment edit, int field, String text) {
        ((EditText) edit.getView().findViewById(field)).setText(text);
    }

    /**
     * Looks a job up by name in the default Realm and returns null when no job has that name; with
     * an empty name it finds the row a fresh editor created.
     */
    private static Job stored(String name) {
        Realm realm = Realm.getDefaultInstance();
        try {
            return realm.where(Job.class).equalTo("name", name).findFirst();
        } finally {
            realm.close();
        }
    }

    /**
     * Number of sync requests recorded for the current account on the jobs authority, or 0 when
     * none has been recorded.
     */
    private static int jobSyncRequests() {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(Application.getAccount(),
                RuntimeEnvironment.getApplication().getString(R.string.provider_authority_jobs));
        return status == null ? 0 : status.syncRequests;
    }

    // The synced jobs are listed and the new-job action opens an empty editor.
    @Test
    public void listsJobsAndOpensANewOne() {
        assertTrue(rows(mMain, R.id.jobCard, R.id.job_name).contains("Main Street Office"));
        JobEditFragment edit = newJob();
        // The editor opens with an empty name, and a job with that empty name already exists in
        // Realm, so creating a job inserts its row at once.
        assertEquals("", ((EditText) edit.getView().findViewById(R.id.job_name)).getText().toString());
        assertTrue(stored("") != null);
    }

    // Each keystroke is stored; Back syncs the job and geocodes its address when the geofence is on.
    @Test
    public void typedJobIsStoredSyncedAndGeocoded() {
        String name = "Depot " + System.nanoTime();
        JobEditFragment edit = newJob();
        type(edit, R.id.job_name, name);
        type(edit, R.id.street, "1 Main St");
        // Each setText is stored immediately; no save action comes between typing and reading from
        // Realm.
        assertEquals("1 Main St", stored(name).getStreet());
        // A lone dot stores radius 0, and "120.5" stores 120 with the fraction dropped.
        type(edit, R.id.radius, ".");
        assertEquals(0, stored(name).getRadius(), 0);
        type(edit, R.id.radius, "120.5");
        assertEquals(120, stored(name).getRadius(), 0);
        type(edit, R.id.city, "Springfield");
        type(edit, R.id.state, "IL");
        type(edit, R.id.zipCode, "62701");
        // Turning on the geofence switch sets requireGeofence and marks the job for sync.
        edit.getView().findViewById(R.id.geofence_switch).performClick();
        assertTrue(stored(name).isRequireGeofence());
        assertTrue(stored(name).isShouldSync());

        // Back leaves the editor for the list, which now contains the new job, and adds exactly
        // one jobs sync request.
        int requests = jobSyncRequests();
        mMain.onBackPressed();
        assertTrue(shown(mMain) instanceof JobsManagementListFragment);
        assertTrue(rows(mMain, R.id.jobCard, R.id.job_name).contains(name));
        assertEquals(requests + 1, jobSyncRequests());

        // The geofenced job's address is geocoded after Back. Running the started GeocoderService
        // with a faked result sends a query that begins with the street and then the city, and
        // writes the result's coordinates to the stored job.
        Address found = new Address(Locale.US);
        found.setLatitude(39.8);
        found.setLongitude(-89.65);
        FakeGeocoder.answer = found;
        Intent geocode = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GeocoderService.class.getName(), geocode.getComponent().getClassName());
        Robolectric.buildIntentService(GeocoderService.class, geocode).create().handleIntent();
        Screens.idle();
        assertTrue(FakeGeocoder.lastQuery.startsWith("1 Main St, Springfield"));
        assertEquals(39.8, stored(name).getLatitude(), 0);
        assertEquals(-89.65, stored(name).getLongitude(), 0);
    }

    // Back and the up button are refused while the name is empty.
    @Test
    public void nameIsRequiredToLeave() {
        // For a new job with an empty name, Back keeps the editor and sets the job_namee_required
        // error on the name field, and up is refused too; once a name is typed, up returns to the
        // list.
        JobEditFragment edit = newJob();
        mMain.onBackPressed();
        assertTrue(shown(mMain) instanceof JobEditFragment);
        assertEquals(mMain.getString(R.string.job_namee_required),
                ((EditText) edit.getView().findViewById(R.id.job_name)).getError());
        Screens.up(mMain);
        assertTrue(shown(mMain) instanceof JobEditFragment);
        type(edit, R.id.job_name, "Named " + System.nanoTime());
        Screens.up(mMain);
        assertTrue(shown(mMain) instanceof JobsManagementListFragment);
    }

    // A confirmed delete records the server id and asks for a sync, which sends it and forgets it.
    @Test
    public void deleteAfterConfirmIsSyncedAndForgotten() {
        // The job is synced first so it receives a server id above 0; Back to the menu and row 1
        // then reopen the list with the synced job in it.
        String name = "Gone " + System.nanoTime();
        type(newJob(), R.id.job_name, name);
        mMain.onBackPressed();
        runSync(Application.getJobSyncAdapter());
        int jobId = stored(name).getJobId();
        assertTrue(jobId > 0);
        mMain.onBackPressed();
        clickRow(mMain, R.id.managementListCard, 1);

        // Opens the job by finding the position of its name among the list rows.
        clickRow(mMain, R.id.jobCard, rows(mMain, R.id.jobCard, R.id.job_name).indexOf(name));
        assertEquals(name, ((EditText) shown(mMain).getView().findViewById(R.id.job_name)).getText().toString());
        shadowOf(mMain).clickMenuItem(R.id.action_delete);
        // Requests are counted after the delete item is pressed but before confirming, so the
        // single extra request below comes from the confirmation.
        int requests = jobSyncRequests();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();

        // After confirming, the list is shown, the job is gone from Realm, its server id is in the
        // global cache's deleted-id set, and one jobs sync was requested.
        assertTrue(shown(mMain) instanceof JobsManagementListFragment);
        assertNull(stored(name));
        assertTrue(GlobalCache.getInstance().getDeletedJobIds().contains(String.valueOf(jobId)));
        assertEquals(requests + 1, jobSyncRequests());

        // Running the sync sends the pending delete, after which the id is no longer in the
        // shared-preferences set and the job stays absent.
        runSync(Application.getJobSyncAdapter());
        assertFalse(Application.getSharedPreferences().getStringSet(GlobalCache.DELETED_JOB_IDS,
                Collections.emptySet()).contains(String.valueOf(jobId)));
        assertNull(stored(name));
    }
}
