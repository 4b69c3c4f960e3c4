/*
 * Checks the timesheet tab against closed time cards written straight into Realm. It covers the
 * list order and row formatting, reloading on a sync event, the detail screen, and its read-only
 * notes. It also covers a card deleted before its detail opens, and the location map. The helpers
 * drive the UI by selecting tabs, clicking rows and idling the main looper. They read the screen
 * on top of the tab's navigation stack as the last child fragment.
 */
package com.lorlazo.android.timetracking.timesheet;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.lorlazo.android.AppTestCase;
import com.lorlazo.android.events.EventBus;
import com.lorlazo.android.events.SyncEvents;
import com.lorlazo.android.nav.MainActivity;
import com.lorlazo.android.nav.TopLevelNavFragment;
import com.lorlazo.android.realm.models.TimeCard;
import com.lorlazo.android.timetracking.TimeTrackerFragment;
import com.lorlazo.android.timetracking.timecard.NotesFragment;
import com.lorlazo.lorlazo_android.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The timesheet tab, its detail screen and the card locations map. */
public class TimesheetTest extends AppTestCase {

    /**
     * clear() zeros the seconds and milliseconds, so times compare exactly; for example at(5, 22,
     * 0) is 5 March 2024 at 22:00 in the default time zone.
     */
    private static Date at(int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2024, Calendar.MARCH, day, hour, minute);
        return calendar.getTime();
    }

    /** Stores a closed card with the given job, times and in/out fixes; returns its id. */
    public static String saveCard(String job, Date start, Date end, double inLat, double inLng, double outLat, double outLng) {
        // A fresh random UUID serves as the Realm primary key, so repeated calls never collide.
        String id = UUID.randomUUID().toString();
        Realm realm = Realm.getDefaultInstance();
        // Realm writes must run inside a transaction; the start and end times go into both the
        // plain and the local fields. The fixed notes text is what the detail test later expects.
        realm.executeTransaction(r -> {
            TimeCard card = r.createObject(TimeCard.class, id);
            card.setJobName(job);
            card.setDateCreated(start);
            card.setStart(start);
            card.setStartLocal(start);
            card.setEnd(end);
            card.setEndLocal(end);
            card.setInLatitude(inLat);
            card.setInLongitude(inLng);
            card.setOutLatitude(outLat);
            card.setOutLongitude(outLng);
            card.setNotes("Fixed the boiler");
        });
        // Closing balances getDefaultInstance, so the open-instance count that openRealms reports
        // is left unchanged by this helper.
        realm.close();
        return id;
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, such as fragment transactions and the map
        // hand-over posted by MapView, before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TopLevelNavFragment openTimesheetTab(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        idle();
        // The fragment under this tag is the navigation stack, whose child fragment manager holds
        // the timesheet screens.
        return (TopLevelNavFragment) main.getSupportFragmentManager().findFragmentByTag("MainActivity-stack-0");
    }

    private static View row(MainActivity main, int position) {
        RecyclerView list = main.findViewById(R.id.timesheetListCard);
        // findViewHolderForAdapterPosition only finds rows the RecyclerView has laid out, so the
        // tests ask for the first rows only.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static Fragment top(TopLevelNavFragment stack) {
        List<Fragment> shown = stack.getChildFragmentManager().getFragments();
        // Takes the last fragment in the child manager's list as the screen on top.
        return shown.get(shown.size() - 1);
    }

    private static int openRealms() {
        Realm realm = Realm.getDefaultInstance();
        realm.close();
        // Opens and closes one instance, then counts the instances of that configuration still
        // held open elsewhere; comparing two counts shows whether screens leave a Realm open.
        return Realm.getGlobalInstanceCount(realm.getConfiguration());
    }

    private static View openDetailOfFirstRow(MainActivity main, TopLevelNavFragment stack) {
        row(main, 0).performClick();
        idle();
        return top(stack).getView();
    }

    @Test
    public void listShowsCardsNewestFirstReloadsOnChangeAndOpensTheDetail() {
        signIn("solo@example.org", "solo-pass");
        saveCard("Roof repair", at(4, 9, 0), at(4, 17, 30), 0, 0, 0, 0);
        saveCard("Night shift", at(5, 22, 0), at(6, 2, 15), 0, 0, 0, 0);
        MainActivity main = startMain();
        TopLevelNavFragment stack = openTimesheetTab(main);

        View newest = row(main, 0);
        assertEquals("Night shift", text(newest, R.id.job_name));
        // Night shift runs from 22:00 to 02:15 the next day, 4 h 15 min, so "04:15"; it spans two
        // dates, so both appear, day first.
        assertEquals("04:15", text(newest, R.id.total_time));
        assertEquals("10:00 PM - 02:15 AM", text(newest, R.id.time_range));
        assertEquals("05/03/2024 - 06/03/2024", text(newest, R.id.toFromDate));
        View older = row(main, 1);
        assertEquals("Roof repair", text(older, R.id.job_name));
        // Roof repair runs from 09:00 to 17:30, 8 h 30 min; it stays on one day, so only one date
        // is shown.
        assertEquals("08:30", text(older, R.id.total_time));
        assertEquals("09:00 AM - 05:30 PM", text(older, R.id.time_range));
        assertEquals("04/03/2024", text(older, R.id.toFromDate));

        // A card saved after the list has loaded appears only once TimesheetsChangedEvent is
        // posted and the looper has run. Garden, on 7 March, is the newest, so it becomes row 0.
        saveCard("Garden", at(7, 8, 0), at(7, 9, 0), 0, 0, 0, 0);
        EventBus.getInstance().post(new SyncEvents.TimesheetsChangedEvent());
        idle();
        assertEquals(3, ((RecyclerView) main.findViewById(R.id.timesheetListCard)).getAdapter().getItemCount());
        assertEquals("Garden", text(row(main, 0), R.id.job_name));

        View detail = openDetailOfFirstRow(main, stack);
        assertTrue(top(stack) instanceof TimesheetDetailFragment);
        assertEquals("Garden", text(detail, R.id.job_name));
    }

    @Test
    public void detailShowsTheCardWithReadOnlyNotesAndNoLocationWithoutAFix() {
        signIn("worker@example.com", "worker-pass");
        saveCard("Night shift", at(5, 22, 0), at(6, 2, 15), 0, 0, 0, 0);
        MainActivity main = startMain();
        TopLevelNavFragment stack = openTimesheetTab(main);
        View detail = openDetailOfFirstRow(main, stack);

        // The detail title is the start day, not the end day.
        assertEquals("Tue, Mar 5", ((Toolbar) detail.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("10:00 PM → 02:15 AM", text(detail, R.id.time_label));
        assertEquals("04:15", text(detail, R.id.duration));
        assertEquals("Night shift", text(detail, R.id.job_name));
        // All-zero coordinates count as no fix, so the location button is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.btn_location).getVisibility());

        detail.findViewById(R.id.btn_notes).performClick();
        Fragment notes = top(stack);
        assertTrue(notes instanceof NotesFragment);
        TextView notesText = notes.getView().findViewById(R.id.notes);
        assertEquals("Fixed the boiler", notesText.getText().toString());
        // A null key listener means the field cannot be typed into, and the empty toolbar menu
        // leaves no save action.
        assertNull(notesText.getKeyListener());
        assertEquals(0, ((Toolbar) notes.getView().findViewById(R.id.toolbar)).getMenu().size());
    }

    @Test
    public void aCardDeletedMeanwhilePopsTheDetailWithTimeSheetDeleted() {
        signIn("worker@example.com", "worker-pass");
        saveCard("Night shift", at(5, 22, 0), at(6, 2, 15), 0, 0, 0, 0);
        MainActivity main = startMain();
        TopLevelNavFragment stack = openTimesheetTab(main);
        Realm realm = Realm.getDefaultInstance();
        // The card is deleted after the list has loaded but before its row is clicked, so the
        // detail gets an id with no card behind it.
        realm.executeTransaction(r -> r.where(TimeCard.class).findAll().deleteAllFromRealm());
        realm.close();
        int open = openRealms();

        openDetailOfFirstRow(main, stack);
        assertTrue(top(stack) instanceof TimeTrackerFragment);
        assertEquals(main.getString(R.string.time_sheet_deleted),
                text(main.findViewById(R.id.main_content_coordinator), R.id.snackbar_text));
        // An unchanged count means opening the detail and popping it again left no extra Realm
        // instance open.
        assertEquals(open, openRealms());
    }

    @Test
    public void locationMapShowsInAndOutMarkersWithTheCameraFittedToThem() {
        signIn("worker@example.com", "worker-pass");
        saveCard("Night shift", at(5, 22, 0), at(6, 2, 15), 40.7128, -74.006, 40.73, -73.99);
        MainActivity main = startMain();
        TopLevelNavFragment stack = openTimesheetTab(main);
        View detail = openDetailOfFirstRow(main, stack);

        detail.findViewById(R.id.btn_location).performClick();
        assertTrue(top(stack) instanceof TimeCardLocationFragment);
        // A one-element array lets the lambda hand the map out, since a lambda can only capture
        // effectively final locals.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) top(stack).getView().findViewById(R.id.googleMapView)).getMapAsync(m -> map[0] = m);
        // The map is handed over through a task posted to the main looper, so it is only set after
        // idling.
        idle();

        List<Marker> markers = map[0].getMarkers();
        // Markers come clock-in first, then clock-out. Titles show month, day and 12-hour time
        // without a leading zero on the hour, and snippets show the action.
        assertEquals(2, markers.size());
        assertEquals(new LatLng(40.7128, -74.006), markers.get(0).getPosition());
        assertEquals("Mar 5, 10:00 PM", markers.get(0).getTitle());
        assertEquals(main.getString(R.string.action_clock_in), markers.get(0).getSnippet());
        assertEquals(new LatLng(40.73, -73.99), markers.get(1).getPosition());
        assertEquals("Mar 6, 2:15 AM", markers.get(1).getTitle());
        assertEquals(main.getString(R.string.action_clock_out), markers.get(1).getSnippet());
        CameraUpdate camera = map[0].getCameraUpdate();
        // The camera is fitted to the bounds spanned by the two fixes, with 120 pixels of padding.
        assertEquals(new LatLngBounds(new LatLng(40.7128, -74.006), new LatLng(40.73, -73.99)), camera.getBounds());
        assertEquals(120, camera.getPadding());

        // A card with no recorded fix gets an empty map.
        String bare = saveCard("Garden", at(7, 8, 0), at(7, 9, 0), 0, 0, 0, 0);
        // The location screen takes a list of card ids; here it gets a single card whose fixes are
        // all zero.
        stack.pushModalFragment(TimeCardLocationFragment.newInstance(new ArrayList<>(Collections.singletonList(bare))));
        ((MapView) top(stack).getView().findViewById(R.id.googleMapView)).getMapAsync(m -> map[0] = m);
        idle();
        assertTrue(map[0].getMarkers().isEmpty());
    }
}
