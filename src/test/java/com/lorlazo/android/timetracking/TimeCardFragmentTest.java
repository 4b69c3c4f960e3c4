/*
 * Drives the time card tab of MainActivity under Robolectric. Tests pick a job from the job list,
 * tap the clock button, feed simulated GPS fixes and rebuild the activity, then check the stored
 * card, the button text, toasts and the progress HUD. The static helpers are shared with
 * JobSelectionFragmentTest. sendFix, tapRow and every Robolectric test here idle the main looper,
 * so posted UI work and location callbacks run before the asserts.
 */
package com.lorlazo.android.timetracking;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;

import com.lorlazo.android.AppTestCase;
import com.lorlazo.android.Application;
import com.lorlazo.android.GlobalCache;
import com.lorlazo.android.nav.MainActivity;
import com.lorlazo.android.nav.Screens;
import com.lorlazo.android.realm.models.Job;
import com.lorlazo.android.realm.models.TimeCard;
import com.lorlazo.lorlazo_android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Clocking in and out on the time card tab of the main screen. */
public class TimeCardFragmentTest extends AppTestCase {

    /**
     * Idles the looper first so pending listener setup runs. It then delivers a GPS fix with 5 m
     * accuracy, stamped with both wall-clock and elapsed-realtime time, and idles again so the
     * fragment handles it.
     */
    public static void sendFix(double latitude, double longitude) {
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the job list modal and returns its list.
     */
    public static RecyclerView openJobs(MainActivity main) {
        main.findViewById(R.id.jobSelectionButton).performClick();
        return Screens.list(main, R.id.jobCard);
    }

    public static void pickJob(MainActivity main, String name) {
        tapRow(openJobs(main), name);
    }

    /**
     * Scans only the rows currently laid out as children and clicks the first whose name matches.
     * It fails the test if none match.
     */
    public static void tapRow(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.job_name);
            if (name.equals(row.getText().toString())) {
                list.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    public static TimeCard card(String id) {
        Realm realm = Realm.getDefaultInstance();
        TimeCard card = realm.where(TimeCard.class).equalTo("id", id).findFirst();
        realm.close();
        return card;
    }

    /**
     * Reads the fragment's mSVProgressHUD field directly, so this helper must stay in the
     * fragment's package.
     */
    private static boolean hudShown(MainActivity main) {
        return ((TimeCardFragment) findTimeCard(main)).mSVProgressHUD.isShowing();
    }

    /**
     * The time card page sits three fragment levels down: activity stacks, their screens, then the
     * screens' pages. The first TimeCardFragment found is returned.
     */
    static android.support.v4.app.Fragment findTimeCard(MainActivity main) {
        for (android.support.v4.app.Fragment stack : main.getSupportFragmentManager().getFragments()) {
            for (android.support.v4.app.Fragment screen : stack.getChildFragmentManager().getFragments()) {
                for (android.support.v4.app.Fragment page : screen.getChildFragmentManager().getFragments()) {
                    if (page instanceof TimeCardFragment) return page;
                }
            }
        }
        throw new AssertionError("no time card");
    }

    /**
     * Turns on the geofence requirement for the seed job already synced into Realm.
     */
    private static void requireGeofenceOnSeedJob() {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            Job job = r.where(Job.class).equalTo("name", "Main Street Office").findFirst();
            job.setRequireGeofence(true);
            r.insertOrUpdate(job);
        });
        realm.close();
    }

    // Clock in with a job, fix stored inside the fence, sync, rebuild, clock out
    @Test
    public void clockInWithJobStoresFixSyncsAndSurvivesRebuild() {
        signIn("manager@example.com", "manager-pass");
        // The job sync runs first so the seed job exists locally and can be picked.
        runSync(Application.getJobSyncAdapter());
        requireGeofenceOnSeedJob();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        pickJob(main, "Main Street Office");
        assertEquals("Main Street Office", ((Button) main.findViewById(R.id.jobSelectionButton)).getText().toString());

        // Clocking in creates the card at once and shows the HUD while it waits for a location
        // fix.
        main.findViewById(R.id.clockInButton).performClick();
        String id = GlobalCache.getInstance().getLastTimeSheetId();
        assertEquals("Main Street Office", card(id).getJobName());
        assertEquals(main.getString(R.string.action_clock_out), ((Button) main.findViewById(R.id.clockInButton)).getText().toString());
        assertTrue(hudShown(main));
        assertEquals(main.getString(R.string.getting_clocked), ((TimeCardFragment) findTimeCard(main)).mSVProgressHUD.getStatus());

        // A fix inside the fence hides the HUD and is stored as the clock-in position without a
        // toast.
        sendFix(40.7137, -74.006);
        assertFalse(hudShown(main));
        assertEquals(40.7137, card(id).getInLatitude(), 1e-9);
        assertEquals(-74.006, card(id).getInLongitude(), 1e-9);
        assertNull(ShadowToast.getTextOfLatestToast());
        // Waits for the sync started by the clock-in to give the card a server id.
        waitFor(() -> card(id).getTimeCardId() != 0);

        // recreate makes a new activity instance, so main is read again before its views are used.
        controller.recreate();
        main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        Button clock = main.findViewById(R.id.clockInButton);
        assertEquals(main.getString(R.string.action_clock_out), clock.getText().toString());

        clock.performClick();
        assertNotNull(card(id).getEnd());
        assertEquals(main.getString(R.string.action_clock_in), clock.getText().toString());
        // A fix after clock-out fills only the out position and leaves the in position untouched.
        sendFix(40.7130, -74.007);
        assertEquals(40.7130, card(id).getOutLatitude(), 1e-9);
        assertEquals(40.7137, card(id).getInLatitude(), 1e-9);
        assertFalse(GlobalCache.getInstance().getClockedIn());
        // Waits for the clock-out sync to finish before the test ends.
        waitFor(() -> !GlobalCache.getInstance().isTimeSheetSyncing);
    }

    // The job-taking clock-in stores that job on the card.
    @Test
    public void clockInOnAJobStoresTheJob() {
        // The TimeCard is unmanaged, so no Realm or transaction is needed.
        TimeCard card = new TimeCard();
        card.clockIn(1);
        assertEquals(1, card.getJobId());
    }

    // No job when the company requires one; fix beyond the 150 m fence, warned also after a rotation
    @Test
    public void clockInNeedsJobAndFixOutsideFenceIsWarned() {
        signIn("worker@example.com", "worker-pass");
        runSync(Application.getJobSyncAdapter());
        requireGeofenceOnSeedJob();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Button clock = main.findViewById(R.id.clockInButton);

        Realm realm = Realm.getDefaultInstance();
        // The card count is taken before the tap to show the refused clock-in stores no card.
        int cards = realm.where(TimeCard.class).findAll().size();
        clock.performClick();
        assertEquals(main.getString(R.string.no_job_selected), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.action_clock_in), clock.getText().toString());
        assertFalse(GlobalCache.getInstance().getClockedIn());
        assertEquals(cards, realm.where(TimeCard.class).findAll().size());
        realm.close();

        pickJob(main, "Main Street Office");
        clock.performClick();
        String id = GlobalCache.getInstance().getLastTimeSheetId();
        // The activity is rebuilt between clock-in and fix, and the warning toast must still
        // appear. main still points at the old activity here and is only used for its strings.
        controller.recreate();
        sendFix(40.7151, -74.006);
        assertEquals(main.getString(R.string.outside_of_fence), ShadowToast.getTextOfLatestToast());
        // A fix outside the fence is stored anyway, and the user stays clocked in.
        assertEquals(40.7151, card(id).getInLatitude(), 1e-9);
        assertTrue(GlobalCache.getInstance().getClockedIn());
        waitFor(() -> !GlobalCache.getInstance().isTimeSheetSyncing);
    }
}
