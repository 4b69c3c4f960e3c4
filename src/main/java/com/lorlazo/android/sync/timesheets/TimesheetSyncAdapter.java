/*
 * Syncs locally stored time cards with the server in one request and applies the reply to the
 * local Realm. performSync gathers new cards (no server id), changed cards and pending deletions,
 * then hands them to the network call. The response listener runs handleSuccessfulSyncTimesheets,
 * which merges server cards, assigns server ids to new cards, clears sync flags and resolves
 * clock-in conflicts. The GlobalCache isTimeSheetSyncing flag and the Realm opened in performSync
 * span that asynchronous round trip and are released only in the listeners. Reading the
 * pending-deletion set and later trimming it both hold the AuthenticationService class lock.
 */
package com.lorlazo.android.sync.timesheets;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.lorlazo.android.GlobalCache;
import com.lorlazo.android.api.ServiceCalls;
import com.lorlazo.android.auth.AuthenticationService;
import com.lorlazo.android.events.EventBus;
import com.lorlazo.android.events.SyncEvents;
import com.lorlazo.android.realm.models.TimeCard;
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
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimesheetSyncAdapter extends AbstractThreadedSyncAdapter {
    private final static String TAG = TimesheetSyncAdapter.class.getSimpleName();

    public TimesheetSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /**
     * Called by the sync framework; it re-registers the periodic sync on every run, then skips the
     * work while a sync started earlier through performSync is still waiting for its reply.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        TimesheetSyncService.setSyncPeriodically(true);
        if (!GlobalCache.getInstance().isTimeSheetSyncing) { // We might have already started a sync earlier than the periodic sync
            performSync();
        }
    }

    /**
     * Public entry point; it raises the running flag before anything else so that an onPerformSync
     * arriving meanwhile sees it and skips.
     */
    public void performSync() {

        // Past the account check below, the flag is cleared, and the Realm closed, by the response
        // or error listener, not by this method, so both span the whole network round trip.
        GlobalCache.getInstance().isTimeSheetSyncing = true;

        Realm realm = Realm.getDefaultInstance();

        // Taken before the local queries; it is stored as the device sync time only after a
        // successful reply.
        final Date newLastTimesheetSyncDevice = new Date();
        Set<Integer> deletedTimeSheetIds = new HashSet<>();
        Set<String> deletedTimeSheetIdsCopy;
        // The account check and the copy of pending deletions hold the same lock that
        // handleSuccessfulSyncTimesheets takes to trim those deletions, so a copy never
        // interleaves with a trim.
        synchronized (AuthenticationService.class) {
            // Without account data no request is made and no listener will run, so this branch
            // undoes its own setup of the Realm and the flag.
            if (!SyncAccountCheck.hasCrucialData()) {
                if (realm != null) realm.close();
                GlobalCache.getInstance().isTimeSheetSyncing = false;
                return;
            }

            deletedTimeSheetIdsCopy = GlobalCache.getInstance().getDeletedTimeSheetIds();
        }

        // New cards are picked by timeCardId 0 alone, so they are sent whether or not shouldSync
        // is set.
        RealmResults<TimeCard> createdTimeSheetsToSync = getTimeSheetsToCreateOnServer(realm);
        RealmResults<TimeCard> updatedTimeSheetsToSync = getTimeSheetsToUpdateOnServer(realm);
        // Local ids of every flagged card, new or existing, copied into a plain set at this point;
        // after success only these get shouldSync cleared, so cards flagged later keep their flag.
        Set<String> syncedInternalIds = getAllTimesheetIdsToSync(realm);
        // Pending deletions are stored as strings; Integer.valueOf throws NumberFormatException on
        // any non-numeric entry.
        for (String id : deletedTimeSheetIdsCopy) {
            deletedTimeSheetIds.add(Integer.valueOf(id));
        }
        // Passed to the server call as the sync start time; this class does not store it.
        final Date syncStartTimeServer = new Date();

        performSyncCall(createdTimeSheetsToSync, updatedTimeSheetsToSync, deletedTimeSheetIds, syncedInternalIds, syncStartTimeServer, newLastTimesheetSyncDevice, realm);
    }

    private void performSyncCall(final RealmResults<TimeCard> createdTimeSheetsToSync,
                                 final RealmResults<TimeCard> updatedTimeSheetsToSync,
                                 final Set<Integer> timeSheetsToDelete,
                                 final Set<String> syncedInternalIds,
                                 final Date syncStartTimeServer,
                                 final Date newLastTimesheetSyncDevice,
                                 final Realm realm) {

        // Both paths close the Realm and clear the flag. A JSONException, such as a missing
        // created object, stops the merge partway, and steps already committed stay.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    handleSuccessfulSyncTimesheets(response, createdTimeSheetsToSync, updatedTimeSheetsToSync, timeSheetsToDelete, syncedInternalIds, newLastTimesheetSyncDevice, realm);
                    if (realm != null) realm.close();
                    GlobalCache.getInstance().isTimeSheetSyncing = false;
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (realm != null) realm.close();
                    GlobalCache.getInstance().isTimeSheetSyncing = false;
                }
            }
        };

        // On a network or server error nothing local changes, so pending deletions and shouldSync
        // flags remain and the next sync sends them again.
        ServiceCalls.ErrorListener errorListener = error -> {
            GlobalCache.getInstance().isTimeSheetSyncing = false;
            Log.d(TAG, error.toString());
            if (realm != null) realm.close();
        };

        ServiceCalls.getInstance().syncTimesheets(syncStartTimeServer,
                createdTimeSheetsToSync,
                updatedTimeSheetsToSync,
                timeSheetsToDelete,
                responseListener,
                errorListener);
    }

    /**
     * A timeCardId of 0 marks a card that has not yet received a server id.
     */
    private RealmResults<TimeCard> getTimeSheetsToCreateOnServer(Realm realm) {
        return realm.where(TimeCard.class)
                .equalTo("timeCardId", 0)
                .findAll();
    }

    /**
     * Cards the server already knows that were edited locally.
     */
    private RealmResults<TimeCard> getTimeSheetsToUpdateOnServer(Realm realm) {
        return realm.where(TimeCard.class)
                .notEqualTo("timeCardId", 0)
                .equalTo("shouldSync", true)
                .findAll();
    }

    private Set<String> getAllTimesheetIdsToSync(Realm realm) {
        RealmResults<TimeCard> queryResult = realm.where(TimeCard.class)
                .equalTo("shouldSync", true)
                .findAll();
        Set<String> ids = new HashSet<>();
        for (TimeCard timeCard : queryResult) {
            ids.add(timeCard.realmGet$id());
        }
        return ids;
    }



    /**
     * Applies the reply in a fixed order: device time and deletion trim, merge of server cards,
     * server ids for new cards, clearing of shouldSync, then the clock-in checks and one change
     * event.
     */
    private long handleSuccessfulSyncTimesheets(JSONObject response,
                                               RealmResults<TimeCard> createdTimeSheetsToSync,
                                               RealmResults<TimeCard> updatedTimeSheetsToSync,
                                               Set<Integer> timeSheetsToDelete,
                                               Set<String> syncedInternalIds,
                                               Date newLastTimesheetSyncDevice,
                                               Realm realm) throws JSONException {
        JSONObject data = response.optJSONObject("data");
        long syncStartDeviceServer = 0;

        if (createdTimeSheetsToSync != null || updatedTimeSheetsToSync != null) {

            // Record the device sync time and forget the deletions that were sent to the server
            synchronized (AuthenticationService.class) {
                TimesheetSyncService.setLastTimesheetSyncDevice(newLastTimesheetSyncDevice);
                TimesheetSyncService.removeDeletedTimeSheetIds(timeSheetsToDelete);
            }
        }

        // Merged before new cards get their ids: they still have timeCardId 0, so the deletion
        // pass in updateExistingTimeSheets leaves them out. With ids already set, any the server
        // did not list under existing would be deleted.
        JSONObject existingTimeSheets = data.optJSONObject("existing");
        if (existingTimeSheets != null) {
            updateExistingTimeSheets(existingTimeSheets, realm);
        }

        // getJSONObject throws when created is absent; the response listener catches this after
        // the existing cards are already merged.
        JSONObject newTimeSheets = data.getJSONObject("created");
        setPermanentIdsOnNewTimeSheets(createdTimeSheetsToSync, newTimeSheets, realm);

        if (!syncedInternalIds.isEmpty()) {
            handleNeedSyncTimesheets(syncedInternalIds, realm);
        }

        handleSyncCurrentClockedOut(realm);

        handleMultipleClockIns(realm);

        // Posted after all Realm writes, so subscribers read the merged state.
        EventBus.getInstance().post(new SyncEvents.TimesheetsChangedEvent());

        synchronized (AuthenticationService.class) {
            if (!SyncAccountCheck.hasCrucialData()) {
                return syncStartDeviceServer;
            }
        }
        return syncStartDeviceServer;
    }

    /**
     * Matches each new card by its local id, which is a key in the created object whose value
     * holds the server id. For example, an entry for card abc with id 42 sets timeCardId 42, so
     * the next sync treats that card as existing. A card with no entry keeps timeCardId 0 and is
     * sent again as new. The whole batch is written in one transaction.
     */
    private void setPermanentIdsOnNewTimeSheets(RealmResults<TimeCard> createdTimeSheetsToSync, JSONObject newTimeSheets, Realm realm) throws JSONException {
        if (newTimeSheets.length() > 0) {
            if (createdTimeSheetsToSync == null) throw new InvalidParameterException("syncedTimeSheets should not be null when we got NewTimeSheets back");

            realm.executeTransaction(transactionRealm -> {
                List<TimeCard> timeSheetsToUpdate = new ArrayList<>();
                for (TimeCard syncedTimeSheet : createdTimeSheetsToSync) {
                    try {
                        JSONObject newTimeSheet = newTimeSheets.getJSONObject(syncedTimeSheet.realmGet$id());
                        syncedTimeSheet.setTimeCardId(newTimeSheet.getInt("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    timeSheetsToUpdate.add(syncedTimeSheet);
                }
                transactionRealm.insert(timeSheetsToUpdate);
            });

        }
    }

    @NonNull
    private List<Integer> getDeletedTimeCardIds(@NonNull JSONArray deletedTimeCardsJson) throws JSONException {
        List<Integer> deletedTimeCardIds = new ArrayList<>();
        if (deletedTimeCardsJson != null && deletedTimeCardsJson.length() > 0) {
            deletedTimeCardIds = new ArrayList<>(deletedTimeCardsJson.length());
            for (int i = 0; i < deletedTimeCardsJson.length(); i++) {
                Integer deletedTimeCardId = deletedTimeCardsJson.getInt(i);
                deletedTimeCardIds.add(deletedTimeCardId);
            }
        }

        return deletedTimeCardIds;
    }

    @Nullable
    private RealmResults<TimeCard> getTimeCards(@Nullable List<Integer> timeCardIds, Realm realm) {
        RealmResults<TimeCard> timeCards = null;
        if (timeCardIds != null && timeCardIds.size() != 0) {
            Integer[] deletedIdsArray = timeCardIds.toArray(new Integer[]{});
            timeCards = realm.where(TimeCard.class)
                    .in("timeCardId", deletedIdsArray)
                    .findAll();
        }
        return timeCards;
    }

    /**
     * Reconciles cards that have a server id with the server's existing map, keyed by server id as
     * a string. A known card is overwritten only when the remote updatedAt, in seconds and
     * multiplied by 1000 into milliseconds, is later than its local date; for example, 1000
     * becomes 1000000 ms. An unknown id becomes a new card with a random UUID as its local id.
     */
    private void updateExistingTimeSheets(JSONObject syncedTimeCards, Realm realm) throws JSONException {
        final Iterator<String> timeCardIds = syncedTimeCards.keys();
        List<Integer> timeCardIdsOnClient = new ArrayList<>(syncedTimeCards.length());
        while (timeCardIds.hasNext()) {
            timeCardIdsOnClient.add(Integer.valueOf(timeCardIds.next()));
        }
        // Only cards with a server id are candidates, so new cards not yet sent are never deleted
        // here.
        final RealmResults<TimeCard> timeCards = realm.where(TimeCard.class)
                .notEqualTo("timeCardId", 0)
                .findAll();
        final Map<String, TimeCard> timeCardIdsMap = new HashMap<>();
        for (TimeCard timeCard : timeCards) {
            timeCardIdsMap.put(String.valueOf(timeCard.getTimeCardId()), timeCard);
        }

        final List<TimeCard> timeCardsToUpdate = new ArrayList<>();

        // The keys iterator above has been consumed, so a second one walks the same keys again.
        final Iterator<String> timeCardIds2 = syncedTimeCards.keys();
        realm.executeTransaction(transactionRealm -> {
            try {
                while (timeCardIds2.hasNext()) {
                    String timeCardId = timeCardIds2.next();

                    JSONObject syncedTimeCardJson = syncedTimeCards.getJSONObject(timeCardId);
                    TimeCard timeCard = timeCardIdsMap.get(timeCardId);

                    if (timeCard != null) {
                        final Date remoteDateUpdated = new Date(syncedTimeCardJson.getLong("updatedAt") * 1000L);
                        int updated = remoteDateUpdated.compareTo(timeCard.getDateUpdated());
                        if (updated > 0) {
                            timeCard.updateFromJson(syncedTimeCardJson);
                            timeCardsToUpdate.add(timeCard);
                        }
                    } else {
                        TimeCard timeCardNew = transactionRealm.createObject(TimeCard.class, UUID.randomUUID().toString());
                        timeCardNew.updateFromJson(syncedTimeCardJson);
                        timeCardsToUpdate.add(timeCardNew);
                    }
                    // Whatever remains in the map after the loop is the set of local cards missing
                    // from the server reply.
                    timeCardIdsMap.remove(timeCardId);
                }

                // Local time cards the server no longer reports are deleted
                Set<String> keySet = timeCardIdsMap.keySet();
                List<Integer> timeCardIdsToDelete = new ArrayList<>(keySet.size());
                for (String key : keySet) {
                    timeCardIdsToDelete.add(Integer.valueOf(key));
                }
                deleteTimeSheets(timeCardIdsToDelete, transactionRealm);
                transactionRealm.copyToRealmOrUpdate(timeCardsToUpdate);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Must run inside an open transaction, as the caller's is, because deleteAllFromRealm writes;
     * a null or empty list returns before any query.
     */
    private void deleteTimeSheets(@Nullable List<Integer> deletedTimeCardIds, Realm realm) {
        if (deletedTimeCardIds == null || deletedTimeCardIds.isEmpty()) return;
        Integer[] deletedIdsArray = deletedTimeCardIds.toArray(new Integer[]{});
        realm.where(TimeCard.class)
                .in("timeCardId", deletedIdsArray)
                .findAll()
                .deleteAllFromRealm();
    }

    /**
     * Clears shouldSync on the cards whose local ids were captured before the request; ids of
     * cards deleted in the meantime simply match nothing.
     */
    private void handleNeedSyncTimesheets(Set<String> needSyncTimesheetIds, Realm realm) {
        final String[] idArray = needSyncTimesheetIds.toArray(new String[]{});
        final RealmResults<TimeCard> timeCardsToUnSync = realm.where(TimeCard.class)
                .in("id", idArray)
                .findAll();
        if (!timeCardsToUnSync.isEmpty()) {
            realm.executeTransaction(transactionRealm -> {
                final List<TimeCard> timecardsToUpdate = new ArrayList<>();
                for (TimeCard timeCardToUnSync : timeCardsToUnSync) {
                    timeCardToUnSync.setShouldSync(false);
                    timecardsToUpdate.add(timeCardToUnSync);
                }
                realm.copyToRealmOrUpdate(timecardsToUpdate);
            });
        }
    }

    /**
     * When the app believes it is clocked in but the current card has an end time after the merge,
     * subscribers are told that the clock-out came from another device.
     */
    private void handleSyncCurrentClockedOut(Realm realm) {
        if (GlobalCache.getInstance().getLastTimeSheetId() == null) return;
        if (!GlobalCache.getInstance().getClockedIn()) return;
        TimeCard timecard = realm.where(TimeCard.class)
                .equalTo("id", GlobalCache.getInstance().getLastTimeSheetId())
                .findFirst();
        if (timecard != null && timecard.getEnd() != null) {
            EventBus.getInstance().post(new SyncEvents.ClockedOutFromExternalDeviceEvent());
        }
    }

    /**
     * Resolves open cards (end is null) of the current user. While clocked in, every open card
     * other than the current one is clocked out and flagged; with open cards a, b and c and
     * current card a, b and c are closed. While not clocked in, a single open card is reported by
     * its server id, and two or more are all clocked out and flagged.
     */
    private void handleMultipleClockIns(Realm realm) {
        RealmResults<TimeCard> multipleClockedInTimeSheets = getClockedInTimeSheets(realm);
        if (GlobalCache.getInstance().getClockedIn()) {
            realm.executeTransaction(transactionRealm -> {
                final List<TimeCard> timeCardsToUpdate = new ArrayList<>();
                for (TimeCard multipleClockedInTimeSheet : multipleClockedInTimeSheets) {
                    if (!TextUtils.equals(GlobalCache.getInstance().getLastTimeSheetId(), multipleClockedInTimeSheet.realmGet$id())) {
                        multipleClockedInTimeSheet.clockOut();
                        // Flagging makes the next sync send the clock-out to the server.
                        multipleClockedInTimeSheet.setShouldSync(true);
                        timeCardsToUpdate.add(multipleClockedInTimeSheet);
                    }
                }
                realm.copyToRealmOrUpdate(timeCardsToUpdate);
            });
        } else if (!multipleClockedInTimeSheets.isEmpty()) {
            if (multipleClockedInTimeSheets.size() == 1) {
                TimeCard multipleClockedInTimeSheet = multipleClockedInTimeSheets.first();
                EventBus.getInstance().post(new SyncEvents.MultipleClockInEvent(multipleClockedInTimeSheet.getTimeCardId()));
            } else if (multipleClockedInTimeSheets.size() > 1) {
               realm.executeTransaction(transactionRealm -> {
                   final List<TimeCard> timeCardsToUpdate = new ArrayList<>();
                   for (TimeCard multipleClockedInTimeSheet : multipleClockedInTimeSheets) {
                       multipleClockedInTimeSheet.clockOut();
                       multipleClockedInTimeSheet.setShouldSync(true);
                       timeCardsToUpdate.add(multipleClockedInTimeSheet);
                   }
                   realm.copyToRealmOrUpdate(timeCardsToUpdate);
               });
           }
        }
    }

    /**
     * Open cards are those with no end, limited to the user id held in GlobalCache.
     */
    private RealmResults<TimeCard> getClockedInTimeSheets(Realm realm) {
        return realm.where(TimeCard.class)
                .isNull("end")
                .equalTo("userId", GlobalCache.getInstance().getUserId())
                .findAll();
    }
}
