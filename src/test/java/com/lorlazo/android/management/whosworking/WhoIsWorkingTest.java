/*
 * Checks the who-is-working screen from the manager's side. The first test signs in as a worker,
 * creates and syncs a job, stores an open time card with a clock-in fix, and syncs timesheets. It
 * then removes that account, clears shared preferences and signs in as a manager. The manager's
 * list must show the worker's row with job name, full name and formatted start, and the map for
 * that row must carry a marker at the fix. The second test seeds the global cache with one entry,
 * opens its map before any server reply is processed, and checks that parcelling the entry keeps a
 * null start.
 */
package com.lorlazo.android.management.whosworking;

import android.accounts.AccountManager;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.lorlazo.android.AppTestCase;
import com.lorlazo.android.Application;
import com.lorlazo.android.GlobalCache;
import com.lorlazo.android.auth.AuthenticationService;
import com.lorlazo.android.nav.MainActivity;
import com.lorlazo.android.nav.Screens;
import com.lorlazo.android.realm.models.Job;
import com.lorlazo.android.realm.models.TimeCard;
import com.lorlazo.lorlazo_android.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import io.realm.Realm;

import static com.lorlazo.android.nav.Screens.clickRow;
import static com.lorlazo.android.nav.Screens.rows;
import static com.lorlazo.android.nav.Screens.shown;
import static com.lorlazo.android.nav.Screens.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class WhoIsWorkingTest extends AppTestCase {

    // A worker's open card is listed for the manager (name, job, start); its row shows the clock-in fix on a map.
    @Test
    public void clockedInWorkerIsListedWithAMarkerAtTheFix() {
        signIn("worker@example.com", "worker-pass");
        String jobName = "Site " + System.nanoTime();
        String cardId = UUID.randomUUID().toString();
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            // The job gets the next local key and a name; the job sync then gives it the server
            // job id that the time card refers to.
            Job job = r.createObject(Job.class, Job.getNextKey(r));
            job.newJob();
            job.modifyName(jobName);
        });
        runSync(Application.getJobSyncAdapter());
        int jobId = realm.where(Job.class).equalTo("name", jobName).findFirst().getJobId();
        // The card is clocked in against the synced job id with the clock-in coordinates; its
        // start is read back afterwards to build the expected text.
        realm.executeTransaction(r -> {
            TimeCard card = r.createObject(TimeCard.class, cardId);
            card.clockIn();
            card.setJobId(jobId);
            card.setInLatitude(41.8781);
            card.setInLongitude(-87.6298);
            card.updated();
        });
        Date start = realm.where(TimeCard.class).equalTo("id", cardId).findFirst().getStart();
        realm.close();
        // Marks the worker as clocked in on this card in the global cache before the timesheet
        // sync runs.
        GlobalCache.getInstance().setClockedIn(true);
        GlobalCache.getInstance().setLastTimeSheetId(cardId);
        runSync(Application.getTimesheetSyncAdapter());

        // Removing the worker account and clearing preferences lets the manager sign in afresh.
        AccountManager.get(RuntimeEnvironment.getApplication()).removeAccountExplicitly(Application.getAccount());
        AuthenticationService.clearSharedPreferences();
        signIn("manager@example.com", "manager-pass");
        MainActivity main = startMain();
        tab(main, R.id.nav_management);
        clickRow(main, R.id.managementListCard, 0);
        // The list fills from a server answer, so the test waits until the job appears, then uses
        // that row index for the other columns.
        waitFor(() -> rows(main, R.id.whoIsWorkingListCard, R.id.jobName).contains(jobName));
        int row = rows(main, R.id.whoIsWorkingListCard, R.id.jobName).indexOf(jobName);
        assertEquals("Walt Worker", rows(main, R.id.whoIsWorkingListCard, R.id.fullName).get(row));
        // The start column must match the card's start formatted with the pattern MMM d, h:mm a.
        assertEquals(new SimpleDateFormat("MMM d, h:mm a").format(start),
                rows(main, R.id.whoIsWorkingListCard, R.id.startDate).get(row));

        clickRow(main, R.id.whoIsWorkingListCard, row);
        MapView mapView = shown(main).getView().findViewById(R.id.mapquestMapView);
        // A one-element array captures the map handed to the async callback; idling the looper
        // lets that callback run before the marker is read.
        GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(m -> map[0] = m);
        Screens.idle();
        // The first marker sits at the clock-in fix and its snippet is the job name.
        Marker marker = map[0].getMarkers().get(0);
        assertEquals(41.8781, marker.getPosition().latitude, 1e-9);
        assertEquals(-87.6298, marker.getPosition().longitude, 1e-9);
        assertEquals(jobName, marker.getSnippet());
    }

    // A cached entry, here one with no clock-in time, is listed and opens its map before the server answers.
    @Test
    public void cachedEntryWithoutAStartOpensBeforeTheReply() throws Exception {
        signIn("manager@example.com", "manager-pass");
        // A JSON entry with no start field and showMap 0.
        ClockedInUser cached = new ClockedInUser(new JSONObject("{\"userName\":\"Ann Early\",\"userId\":9,\"showMap\":0}"));
        GlobalCache.getInstance().setWhoIsClockedIn(Collections.singletonList(cached));
        MainActivity main = startMain();
        tab(main, R.id.nav_management);
        // No idling from here to the tap, so the server's answer cannot replace the cached row.
        Screens.list(main, R.id.managementListCard).findViewHolderForAdapterPosition(0).itemView.performClick();
        // The list is measured and laid out by hand, as Screens.list would do, because
        // Screens.list goes through Screens.shown, which idles the looper.
        RecyclerView list = main.findViewById(R.id.whoIsWorkingListCard);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(UserLocationsFragment.class, shown(main).getClass());

        // Writing the entry to a parcel and reading it back from position 0 must keep the start
        // date null.
        Parcel parcel = Parcel.obtain();
        cached.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertNull(ClockedInUser.CREATOR.createFromParcel(parcel).getStartDate());
    }
}
