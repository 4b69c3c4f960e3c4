/*
 * Checks the round trip of jobs between this phone and the server. Jobs are made in Realm the way
 * the app's edit screen makes them, pushed and pulled with the job sync adapter, then read and
 * changed through an OtherDevice. The changes made there must show up locally after the next sync.
 * createOnPhone and edit each open and close the default Realm themselves.
 */
package com.lorlazo.android.sync.jobs;

import com.lorlazo.android.AppTestCase;
import com.lorlazo.android.Application;
import com.lorlazo.android.GlobalCache;
import com.lorlazo.android.realm.models.Job;
import com.lorlazo.android.sync.OtherDevice;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class JobSyncTest extends AppTestCase {

    /** Makes a job as JobEditFragment does (next local key, newJob) and types its name. */
    private static int createOnPhone(String name) {
        Realm realm = Realm.getDefaultInstance();
        // The key is read from the same Realm before the transaction that creates the job with it.
        int id = Job.getNextKey(realm);
        realm.executeTransaction(r -> {
            Job job = r.createObject(Job.class, id);
            job.newJob();
            job.modifyName(name);
        });
        realm.close();
        return id;
    }

    /**
     * The change runs inside a write transaction, so it may call setters on the job found by its
     * local id.
     */
    private static void edit(int localId, java.util.function.Consumer<Job> change) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> change.accept(r.where(Job.class).equalTo("id", localId).findFirst()));
        realm.close();
    }

    // Phone jobs get server ids, edits reach the server, server edits and deletions come back.
    @Test
    public void jobsMadeOnPhoneGetServerIdsAndFollowOtherDevices() throws Exception {
        signIn("manager@example.com", "manager-pass");
        // The nanosecond tag keeps job names unique across runs against the same server.
        String tag = " " + System.nanoTime();
        // The third job has an empty name, so it must stay unsent.
        int kept = createOnPhone("Kept" + tag), dropped = createOnPhone("Dropped" + tag), unnamed = createOnPhone("");

        runSync(Application.getJobSyncAdapter());
        Job job = Job.getJobWithLocalId(kept);
        int keptId = job.getJobId(), droppedId = Job.getJobWithLocalId(dropped).getJobId();
        assertNotEquals(0, keptId);
        assertFalse(job.isShouldSync());
        assertEquals("an unnamed job is never sent", 0, Job.getJobWithLocalId(unnamed).getJobId());
        assertTrue(Job.getJobWithLocalId(unnamed).isShouldSync());
        // Job 1 is a job already on the server, pulled in by the same sync.
        assertEquals("Main Street Office", Job.getJobName(1));

        edit(kept, j -> j.modifyCity("Springfield"));
        runSync(Application.getJobSyncAdapter());
        OtherDevice other = new OtherDevice("worker@example.com", "worker-pass");
        // The worker account sees the manager's job under "existing", keyed by the server id the
        // phone received.
        JSONObject seen = other.syncJobs(new JSONObject()).getJSONObject("existing").getJSONObject(String.valueOf(keptId));
        assertEquals("Springfield", seen.getJSONObject("address").getString("city"));

        // The echoed job is renamed and dated one minute ahead of now. The assert after the next
        // sync shows the phone takes this name.
        seen.put("name", "Renamed" + tag).put("updatedAt", System.currentTimeMillis() / 1000 + 60);
        // A single request both updates the kept job and deletes the dropped one by server id.
        other.syncJobs(new JSONObject().put("updated", new JSONArray().put(seen))
                .put("deleted", new JSONArray().put(droppedId)));
        runSync(Application.getJobSyncAdapter());
        assertEquals("Renamed" + tag, Job.getJobWithLocalId(kept).getName());
        // A deletion on the server removes the local row, not only its server id.
        assertNull(Job.getJobWithLocalId(dropped));
    }

    // A refused sync (401) keeps the jobs queued and does not block the next sync.
    @Test
    public void failedSyncLeavesJobsQueuedForTheNextOne() {
        signIn("manager@example.com", "manager-pass");
        // Keeps the real token so it can be put back after the forged one.
        String token = Application.getSharedPreferences().getString(GlobalCache.TOKEN, null);
        int local = createOnPhone("Retry " + System.nanoTime());

        // commit writes synchronously, so the adapter reads the forged token on its next run.
        Application.getSharedPreferences().edit().putString(GlobalCache.TOKEN, "forged").commit();
        runSync(Application.getJobSyncAdapter());
        // The refused push leaves the job without a server id.
        assertEquals(0, Job.getJobWithLocalId(local).getJobId());

        Application.getSharedPreferences().edit().putString(GlobalCache.TOKEN, token).commit();
        runSync(Application.getJobSyncAdapter());
        assertNotEquals(0, Job.getJobWithLocalId(local).getJobId());
        assertFalse(Job.getJobWithLocalId(local).isShouldSync());
    }
}
