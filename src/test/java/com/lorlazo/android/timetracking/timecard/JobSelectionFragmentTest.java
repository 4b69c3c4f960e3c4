/*
 * Checks the job list modal used to choose the job for the next clock-in. A synced job is listed
 * and tapping it, even after a rotation, names the job button and closes the list. A job never
 * synced is refused with a toast and leaves the list open. The list is opened and tapped through
 * TimeCardFragmentTest's static helpers.
 */
package com.lorlazo.android.timetracking.timecard;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorlazo.android.AppTestCase;
import com.lorlazo.android.Application;
import com.lorlazo.android.nav.MainActivity;
import com.lorlazo.android.nav.Screens;
import com.lorlazo.android.realm.models.Job;
import com.lorlazo.android.timetracking.TimeCardFragmentTest;
import com.lorlazo.lorlazo_android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Choosing the job for the next clock-in from the job list modal. */
public class JobSelectionFragmentTest extends AppTestCase {

    /**
     * Collects the names of the rows currently laid out, not every job in the adapter.
     */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.job_name)).getText().toString());
        }
        return names;
    }

    // Synced jobs listed, the pick names the job button, also after a rotation
    @Test
    public void syncedJobsListedAndPickNamesJobButton() {
        signIn("worker@example.com", "worker-pass");
        runSync(Application.getJobSyncAdapter());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();

        RecyclerView list = TimeCardFragmentTest.openJobs(main);
        assertTrue(names(list).contains("Main Street Office"));
        // The toolbar is found through the list's parent view inside the modal.
        Toolbar toolbar = ((View) list.getParent()).findViewById(R.id.toolbar);
        assertEquals(main.getString(R.string.jobs), toolbar.getTitle().toString());

        controller.recreate();
        main = controller.get();
        // After recreate, the list is looked up again in the new activity before a row is tapped.
        TimeCardFragmentTest.tapRow(Screens.list(main, R.id.jobCard), "Main Street Office");
        assertEquals("Main Street Office", ((Button) main.findViewById(R.id.jobSelectionButton)).getText().toString());
        // The list is gone once a job is picked.
        assertNull(main.findViewById(R.id.jobCard));
    }

    // A job without a server id is refused with job_not_synced
    @Test
    public void jobNotYetOnServerIsRefused() {
        signIn("worker@example.com", "worker-pass");
        String draft = "Draft " + System.nanoTime();
        Realm realm = Realm.getDefaultInstance();
        // The job is made only in Realm and no job sync runs, so it never gets a server id.
        realm.executeTransaction(r -> {
            Job job = r.createObject(Job.class, Job.getNextKey(r));
            job.newJob();
            job.setName(draft);
        });
        realm.close();
        MainActivity main = startMain();

        TimeCardFragmentTest.pickJob(main, draft);
        assertEquals(main.getString(R.string.job_not_synced), ShadowToast.getTextOfLatestToast());
        // The refused pick leaves the list open.
        assertNotNull(main.findViewById(R.id.jobCard));
        // The job button keeps its select-job text.
        assertEquals(main.getString(R.string.select_job), ((Button) main.findViewById(R.id.jobSelectionButton)).getText().toString());
    }
}
