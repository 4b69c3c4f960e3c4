/*
 * Checks timesheet sync against the server. Cards are made on the phone as the time card screen
 * makes them, and OtherDevice opens, ends or fetches cards on the server between runs of the
 * timesheet sync adapter. Events registered on the app's EventBus record what the sync reports.
 * Tests that register an Events object unregister it at the end, and multipleClockInRules clears
 * this user's open server cards before and after it runs.
 */
package com.lorlazo.android.sync.timesheets;

import com.lorlazo.android.AppTestCase;
import com.lorlazo.android.Application;
import com.lorlazo.android.GlobalCache;
import com.lorlazo.android.events.EventBus;
import com.lorlazo.android.events.SyncEvents;
import com.lorlazo.android.realm.models.TimeCard;
import com.lorlazo.android.sync.OtherDevice;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TimesheetSyncTest extends AppTestCase {

    /**
     * Collects the two sync events in arrival order. Tests check got.get(0), so they register the
     * collector before the sync they inspect.
     */
    public static class Events {
        final List<Object> got = new ArrayList<>();

        @Subscribe
        public void on(SyncEvents.ClockedOutFromExternalDeviceEvent event) {
            got.add(event);
        }

        @Subscribe
        public void on(SyncEvents.MultipleClockInEvent event) {
            got.add(event);
        }
    }

    /** Clocks in as TimeCardFragment does: a new card with a random id, tracked as the open one. */
    private static String clockInOnPhone(int jobId) {
        // The random UUID is the local key. timeCardId stays 0 until the server assigns one.
        String id = UUID.randomUUID().toString();
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            TimeCard card = r.createObject(TimeCard.class, id);
            card.clockIn();
            card.setJobId(jobId);
            card.updated();
        });
        realm.close();
        // Marks the phone as clocked in on this card. multipleClockInRules relies on this to keep
        // the phone's own card open.
        GlobalCache.getInstance().setClockedIn(true);
        GlobalCache.getInstance().setLastTimeSheetId(id);
        return id;
    }

    /**
     * Queries a String field with a String value and any other value as an Integer, so a value of
     * another type throws ClassCastException.
     */
    private static TimeCard card(String field, Object value) {
        Realm realm = Realm.getDefaultInstance();
        TimeCard card = value instanceof String ? realm.where(TimeCard.class).equalTo(field, (String) value).findFirst()
                : realm.where(TimeCard.class).equalTo(field, (Integer) value).findFirst();
        realm.close();
        return card;
    }

    // A phone card gets its server id; an end set on another device is merged and reported.
    @Test
    public void phoneCardGetsServerIdAndClockOutElsewhereIsReported() throws Exception {
        signIn("worker@example.com", "worker-pass");
        Events events = new Events();
        EventBus.getInstance().register(events);
        String id = clockInOnPhone(1);

        runSync(Application.getTimesheetSyncAdapter());
        TimeCard mine = card("id", id);
        assertNotEquals(0, mine.getTimeCardId());

        // toJson gives the server form of the card, and only its end and updatedAt are changed
        // before the other device sends it.
        JSONObject ended = mine.toJson().put("end", OtherDevice.ISO.format(new Date()))
                .put("updatedAt", System.currentTimeMillis() / 1000 + 60);
        new OtherDevice("worker@example.com", "worker-pass")
                .syncCards(new JSONObject().put("updated", new JSONArray().put(ended)));
        runSync(Application.getTimesheetSyncAdapter());
        assertNotNull(card("id", id).getEnd());
        // The merged end is reported as a clock-out from another device.
        assertTrue(events.got.get(0) instanceof SyncEvents.ClockedOutFromExternalDeviceEvent);
        EventBus.getInstance().unregister(events);
    }

    // A sync with no account data (as after logout) does not block the later ones.
    @Test
    public void syncWithoutAccountDoesNotBlockLaterSyncs() {
        // Runs before signIn, with no account data. The later sync must still push the card.
        runSync(Application.getTimesheetSyncAdapter());
        signIn("worker@example.com", "worker-pass");
        String id = clockInOnPhone(1);
        runSync(Application.getTimesheetSyncAdapter());
        assertNotEquals(0, card("id", id).getTimeCardId());
    }

    // One foreign open card is reported, two are ended, and a clocked-in phone ends all but its own.
    @Test
    public void multipleClockInRules() throws Exception {
        signIn("solo@example.org", "solo-pass");
        OtherDevice other = new OtherDevice("solo@example.org", "solo-pass");
        // Ends open cards left on the server by earlier runs, so only this test's cards count.
        other.clockOutEverywhere();
        Events events = new Events();
        EventBus.getInstance().register(events);

        // One open card from another device is only reported: the event carries its id and the
        // card stays open.
        int first = other.clockIn("First " + System.nanoTime());
        runSync(Application.getTimesheetSyncAdapter());
        assertEquals(first, ((SyncEvents.MultipleClockInEvent) events.got.get(0)).timeSheetId);
        assertNull(card("timeCardId", first).getEnd());

        // With two foreign cards open, the sync ends both locally.
        int second = other.clockIn("Second " + System.nanoTime());
        runSync(Application.getTimesheetSyncAdapter());
        assertNotNull(card("timeCardId", first).getEnd());
        assertNotNull(card("timeCardId", second).getEnd());

        // Once the phone holds its own open card, a new foreign card is ended while the phone's
        // card stays open.
        String mine = clockInOnPhone(0);
        int third = other.clockIn("Third " + System.nanoTime());
        runSync(Application.getTimesheetSyncAdapter());
        assertNull(card("id", mine).getEnd());
        assertNotNull(card("timeCardId", third).getEnd());

        // This extra sync runs before the server is read. The server then holds ends for all three
        // foreign cards.
        runSync(Application.getTimesheetSyncAdapter());
        JSONObject server = other.syncCards(new JSONObject()).getJSONObject("existing");
        for (int ended : new int[] {first, second, third}) {
            assertFalse(server.getJSONObject(String.valueOf(ended)).isNull("end"));
        }
        // The phone's own card is still open on the server.
        assertTrue(server.getJSONObject(String.valueOf(card("id", mine).getTimeCardId())).isNull("end"));
        EventBus.getInstance().unregister(events);
        other.clockOutEverywhere();
    }

    // TimeCard.toJson and updateFromJson agree, so a card comes back from the server unchanged.
    @Test
    public void cardRoundTripsThroughTheServer() throws Exception {
        signIn("worker@example.com", "worker-pass");
        // Clocked in on job 1, which the round trip later checks by id and name.
        String id = clockInOnPhone(1), notes = "Pipes " + System.nanoTime();
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            TimeCard card = r.where(TimeCard.class).equalTo("id", id).findFirst();
            card.setNotes(notes);
            card.setInLatitude(40.7128);
            card.setInLongitude(-74.006);
            card.clockOut();
            card.updated();
        });
        // Marks the phone as clocked out, since the card now has an end.
        GlobalCache.getInstance().setClockedIn(false);
        // Takes a detached copy before syncing, so it stays readable after every local card is
        // deleted.
        TimeCard sent = realm.copyFromRealm(realm.where(TimeCard.class).equalTo("id", id).findAll()).get(0);
        runSync(Application.getTimesheetSyncAdapter());
        int serverId = card("id", id).getTimeCardId();

        // Deletes every local card, so the next sync must rebuild this one from the server alone.
        realm.executeTransaction(r -> r.where(TimeCard.class).findAll().deleteAllFromRealm());
        realm.close();
        runSync(Application.getTimesheetSyncAdapter());
        TimeCard back = card("timeCardId", serverId);
        assertEquals(notes, back.getNotes());
        assertEquals(1, back.getJobId());
        assertEquals("Main Street Office", back.getJobName());
        // Times are compared in whole seconds.
        assertEquals(sent.getStart().getTime() / 1000, back.getStart().getTime() / 1000);
        assertEquals(sent.getEnd().getTime() / 1000, back.getEnd().getTime() / 1000);
        assertEquals(40.7128, back.getInLatitude(), 1e-9);
        assertEquals(-74.006, back.getInLongitude(), 1e-9);
    }
}
