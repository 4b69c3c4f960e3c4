package com.lorlazo.android.sync.jobs;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.volley.Response;
import com.lorlazo.android.GlobalCache;
import com.lorlazo.android.api.ServiceCalls;
import com.lorlazo.android.auth.AuthenticationService;
import com.lorlazo.android.realm.models.Job;
import com.lorlazo.android.sync.SyncAccountCheck;

import io.realm.Realm;
import io.realm.RealmResults;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sync adapter for jobs
 */
public class JobSyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = "JobSyncAdapter";

    public JobSyncAdapter(final Context context, final boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /**
     * Periodic job sync is re-enabled on every run before syncing.
     */
    @Override
    /***
     * This is the method that gets called by Android. Do every set that we need to do here for syncing.
     * This is invoked by the Android system when it detects that an app's content provider is out of sync with
     * it's server.
     */
    public void onPerformSync(final Account account, final Bundle extras, final String authority, final ContentProviderClient provider, final SyncResult syncResult) {

        //turn on syncing again.
        JobSyncService.setSyncPeriodically(true);

        performSync();
    }

    /**
     * Sends locally created jobs, changed jobs and local deletions in one server call, then
     * applies the response. isJobSyncing must be cleared on each exit path, or later syncs return
     * early.
     */
    public void performSync() {

        // Don't allow concurrent sync calls.
        if (GlobalCache.getInstance().isJobSyncing) return;
        GlobalCache.getInstance().isJobSyncing = true;

        // Instantiate the threadsafe realm instance
        Realm realm = Realm.getDefaultInstance();

        RealmResults<Job> jobsToCreateOnServer = null;
        RealmResults<Job> jobsToUpdateOnServer = null;
        // Ids of jobs the user deleted locally
        Set<Integer> stopSyncForJobs = new HashSet<>();

        Set<String> deletedJobIds;
        // The crucial-data check and the read of deleted ids take the same AuthenticationService
        // lock that guards removing deleted ids.
        synchronized (AuthenticationService.class) {
            // Without crucial cached data there is nothing to sync; the realm is closed and the
            // busy flag cleared before returning.
            if (!SyncAccountCheck.hasCrucialData()) {
                if (realm != null) {
                    realm.close();
                }
                GlobalCache.getInstance().isJobSyncing = false;
                return;
            }
            deletedJobIds = GlobalCache.getInstance().getDeletedJobIds();
        }

        // New jobs have jobId 0 because they have no server id yet; updated jobs already carry
        // one. Both queries need shouldSync true.
        jobsToCreateOnServer = getJobsToCreateOnServer(realm);
        jobsToUpdateOnServer = getJobsToUpdateOnServer(realm);

        // Get IDs of all valid jobs that are marked for syncing.
        Set<Integer> allJobIdsToSync = getAllJobIdsToSync(realm);
        // Deleted ids are cached as strings; Integer.valueOf throws NumberFormatException on a
        // non-numeric one.
        for (final String jobid : deletedJobIds) {
            stopSyncForJobs.add(Integer.valueOf(jobid));
        }

        // Always invoke call to sync jobs since we remove jobs from sync that user may have deleted
        performSyncCall(jobsToCreateOnServer, jobsToUpdateOnServer, stopSyncForJobs, allJobIdsToSync, realm);
    }

    /**
     * The realm stays open across the asynchronous call. The success path closes it in
     * handleSuccessfulSyncJobs, a reply that fails to apply in the response listener and the error
     * path in the error listener.
     */
    private void performSyncCall(final RealmResults<Job> createdJobsToSync,
            final RealmResults<Job> updatedJobsToSync, final Set<Integer> jobsToDelete,
            final Set<Integer> syncedInternalIds, final Realm realm) {

        class SyncJobsResponseListener implements Response.Listener<JSONObject> {
            @Override
            public void onResponse(final JSONObject response) {
                Log.d(TAG, "======RESPONSE: " + response.toString());
                try {
                    handleSuccessfulSyncJobs(response, createdJobsToSync,
                            updatedJobsToSync, jobsToDelete, syncedInternalIds, realm);

                    // Finished syncing
                    GlobalCache.getInstance().isJobSyncing = false;

                } catch (JSONException e) {
                    e.printStackTrace();
                    GlobalCache.getInstance().isJobSyncing = false;
                    if (realm != null) {
                        realm.close();
                    }
                }
            }
        }
        SyncJobsResponseListener responseListener = new SyncJobsResponseListener();
        // RealmResults are live queries, so when the response is handled they reflect the database
        // at that moment.
        ServiceCalls.getInstance().syncJobs(createdJobsToSync, updatedJobsToSync,
                jobsToDelete, responseListener, error -> {
            GlobalCache.getInstance().isJobSyncing = false;
            Log.d(TAG, error.toString());
            if (realm != null) {
                realm.close();
            }
        });
    }


    /**
     * Gets all jobs that have not been synced to the server before (created jobs)
     * and are marked for syncing.
     *
     * @param realm the realm (database) connection containing the job to sync
     * @return A results object containing iterable jobs to sync.
     */
    private RealmResults<Job> getJobsToCreateOnServer(Realm realm) {

        // Will be of size 0 if no created jobs to sync.

        return realm.where(Job.class)
                .equalTo("jobId", 0)
                .equalTo("shouldSync", true)
                .findAll();
    }

    /**
     * Same as getJobsToCreateOnServer, but for jobs already on the server.
     * @see #getJobsToCreateOnServer(Realm)

     * @param realm the realm (database) connection containing the job to sync
     * @return A results object containing iterable jobs to sync.
     */
    private RealmResults<Job> getJobsToUpdateOnServer(Realm realm) {

        return realm.where(Job.class)
                .notEqualTo("jobId", 0)
                .equalTo("shouldSync", true)
                .findAll();
    }

    /**
     * Returns a set containing the ids of every valid job that should be synced.
     * These are jobs that have shouldSync == true and are valid jobs.
     *
     * @param realm the realm (database) connection containing the job to sync
     * @return A set containing Ids of all jobs to sync
     */
    private Set<Integer> getAllJobIdsToSync(Realm realm) {
        final RealmResults<Job> jobsToSync = realm
                .where(Job.class)
                .equalTo("shouldSync", true)
                .findAll();

        Set<Integer> jobIdsToSync = new HashSet<>();
        for (final Job job: jobsToSync) {
            if (job.isValidJob()) {
                jobIdsToSync.add(job.getId());
            }
        }
        return jobIdsToSync;
    }

    /**
     * Handles the jobs that were synced -- we need to add their ids to our database.
     * We also need to set shouldSync=false on all of the successfully synced jobs.
     *
     * @param response Response from server
     * @param syncedJobs jobs that we synced to the server
     * @param stopSyncJobIds Ids of deleted jobs, to be removed from the stored deleted set.
     * @param realm Global Instance realm
     * @return always 0L
     * @throws JSONException
     */
    private long handleSuccessfulSyncJobs(final JSONObject response, final RealmResults<Job> syncedJobs,
            final RealmResults<Job> updatedJobsToSync, final Set<Integer> stopSyncJobIds, final Set<Integer> syncedInternalIds, final Realm realm)
            throws JSONException {

        final JSONObject data = response.optJSONObject("data");

        // remove deleted rows from global cache
        if (syncedJobs != null || updatedJobsToSync != null) {
            synchronized (AuthenticationService.class) {
                JobSyncService.removeDeletedJobIds(stopSyncJobIds);
            }
        }

        // Use a fresh default instance if the given realm was already closed.
        Realm toUse = realm;
        if (toUse.isClosed()) {
            toUse = Realm.getDefaultInstance();
            Log.d(TAG, "Realm is closed");
        }

        // Save updates from existing jobs
        JSONObject existingJobs = data.optJSONObject("existing");
        if (existingJobs != null) {
            updateExistingJobs(existingJobs, toUse);
        }

        // Set permanent Ids for newly created jobs.
        setPermanentIdsOnNewJobs(syncedJobs, data.getJSONObject("created"), toUse);

        // Mark the jobs that should no longer be synced as shouldSync = false.
        if (!syncedInternalIds.isEmpty()) {
            // Runs after ids are set so that shouldSync is cleared on the jobs just sent.
            handleNeedSyncJobs(syncedInternalIds, toUse);
        }

        // Close the realm
        int instanceCount = Realm.getGlobalInstanceCount(toUse.getConfiguration());
        Log.d(TAG, Integer.toString(instanceCount));
        if (toUse != null) {
            toUse.close();
        }

        // Always 0L.
        return 0L;
    }

    /**
     * Updates our cached new jobs with their permanent Ids.
     * These new jobs are those with jobId == 0.
     *
     * @param syncedJobs Locally-stored jobs that (hopefully) the server also has
     * @param newJobs JSON object of IDs for saved jobs, keyed by local id
     * @throws JSONException
     */
    private void setPermanentIdsOnNewJobs(RealmResults<Job> syncedJobs, JSONObject newJobs, Realm realm) throws JSONException {

        // An empty "created" object needs no mapping, so syncedJobs may be null in that case.
        if (newJobs.length() > 0) {
            if (syncedJobs == null) {
                throw new InvalidParameterException("syncedJobs should not be null when we got NewJobs back");
            }

            final List<Job> jobsToSave = new ArrayList<>();

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(final Realm realm) {
                    // A job's local id keys its entry: local id 12 with {"12":{"id":345}} gets
                    // jobId 345. A job without an entry keeps jobId 0 and is still added.
                    for (Job job : syncedJobs) {
                        try {
                            // The local id is the key in newJobs.
                            job.setJobId(newJobs.getJSONObject(Integer.toString(job.getId())).getInt("id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        jobsToSave.add(job);
                    }
                    realm.insert(jobsToSave);
                }
            });
        }
    }

    /**
     * Updates local jobs from the server data, creates the ones missing locally
     * and deletes local server jobs that the server no longer returns.
     *
     * @param jsonObject The object that contains the existing jobs, keyed by server id.
     * @param realm The app's database
     * @throws JSONException If the response format from the server is off, this could fail
     */
    private void updateExistingJobs(JSONObject jsonObject, Realm realm) throws JSONException {

        // Keys are server job ids as strings; a non-numeric key throws NumberFormatException.
        Iterator<String> keysIterator = jsonObject.keys();
        List<Integer> keys = new ArrayList<>(jsonObject.length());
        while (keysIterator.hasNext()) {
            keys.add(Integer.valueOf(keysIterator.next()));
        }

        RealmResults<Job> jobs = realm
                .where(Job.class)
                .notEqualTo("jobId", 0)
                .findAll();
        // Local server jobs are keyed by jobId as a string to match the JSON keys; with duplicate
        // jobIds the last one wins.
        Map<String, Job> jobMap = new HashMap<>();
        for (final Job job : jobs) {
            jobMap.put(String.valueOf(job.getJobId()), job);
        }

        final List<Job> jobsToSave = new ArrayList<>();

        // keys() returns a fresh iterator; the first one was used up above.
        keysIterator = jsonObject.keys();
        final Iterator<String> finalKeysIterator = keysIterator;
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(final Realm realm) {
                try {
                    while (finalKeysIterator.hasNext()) {
                        String key = finalKeysIterator.next();
                        JSONObject singleExisting = jsonObject.getJSONObject(key);
                        Job job = jobMap.get(key);
                        if (job != null) {
                            // check updatedAt as Long for UNIX timestamp date
                            Date serverDate = new Date(singleExisting.getLong(Job.DATE_UPDATED) * 1000L);
                            if (serverDate.compareTo(job.getDateUpdated()) > 0) {
                                // go ahead and update data
                                job.updateFromJson(singleExisting);
                                jobsToSave.add(job);
                            }
                        } else {
                            // otherwise create new jobs
                            Job newJob = realm.createObject(Job.class, Job.getNextKey(realm));
                            newJob.updateFromJson(singleExisting);
                            jobsToSave.add(newJob);
                        }
                        // Every returned key is removed, updated or not, so only local jobs the
                        // server no longer lists remain, and those are deleted below.
                        jobMap.remove(key);
                    }

                    // save all new jobs and delete existing jobs that are left
                    Set<String> idSet = jobMap.keySet();
                    List<Integer> idList = new ArrayList<>(idSet.size());
                    for (String idStr : idSet) {
                        idList.add(Integer.valueOf(idStr));
                    }
                    deleteJobs(idList, realm);
                    realm.copyToRealmOrUpdate(jobsToSave);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Delete jobs with given ids from Realm
     * @param idList ids of jobs to delete from Realm
     */
    private void deleteJobs(@Nullable List<Integer> idList, Realm realm) {
        // Null or empty input deletes nothing.
        if (idList == null || idList.isEmpty()) {
            return;
        }  else {
            Integer [] idArray = idList.toArray(new Integer[]{});
            // Matches the server jobId, not the local id.
            realm.where(Job.class)
                    .in("jobId", idArray)
                    .findAll()
                    .deleteAllFromRealm();
        }
    }

    /**
     * Given a list of Ids whose items don't need to be synced anymore, it marks
     * them as such in the database.
     *
     * @param stopSyncJobIds The ids whose shouldSync flag needs to be set to false ASAP.
     * @param realm The app's database
     */
    private void handleNeedSyncJobs(Set<Integer> stopSyncJobIds, Realm realm) {
        // Matches the local id, unlike deleteJobs.
        Integer [] idArray = stopSyncJobIds.toArray(new Integer[]{});
        final RealmResults<Job> jobsToUnSync = realm.where(Job.class)
                .in("id", idArray)
                .findAll();

        if (!jobsToUnSync.isEmpty()) {
            final List<Job> jobsToSave = new ArrayList<>();

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(final Realm realm) {
                    for (Job job : jobsToUnSync) {
                        // A created job the reply gave no server id keeps its flag and is sent again.
                        job.setShouldSync(job.getJobId() == 0);
                        jobsToSave.add(job);
                    }

                    realm.copyToRealmOrUpdate(jobsToSave);
                }
            });
        }
    }
}
