/*
 * Checks MainActivity navigation. Each bottom-navigation tab keeps its own stack of screens, and
 * Back and the toolbar up button pop the shown stack. An AuthenticationFailedEvent posted on the
 * event bus leads to LoginActivity. Recreating the activity keeps the screen that was shown and
 * the Realm row it was editing. Screen state is read through Screens.shown, which idles the main
 * looper first, so posted work has run before each check.
 */
package com.lorlazo.android.nav;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlazo.android.AppTestCase;
import com.lorlazo.android.auth.LoginActivity;
import com.lorlazo.android.events.EventBus;
import com.lorlazo.android.events.OneWayEvents;
import com.lorlazo.android.management.ManagementFragment;
import com.lorlazo.android.management.jobs.JobEditFragment;
import com.lorlazo.android.management.jobs.JobsManagementListFragment;
import com.lorlazo.android.realm.models.Job;
import com.lorlazo.android.settings.SettingsFragment;
import com.lorlazo.android.timetracking.TimeTrackerFragment;
import com.lorlazo.android.timetracking.timesheet.TimesheetDetailFragment;
import com.lorlazo.android.timetracking.timesheet.TimesheetTest;
import com.lorlazo.lorlazo_android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

import io.realm.Realm;

import static com.lorlazo.android.nav.Screens.clickRow;
import static com.lorlazo.android.nav.Screens.shown;
import static com.lorlazo.android.nav.Screens.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestCase {

    // Three kept stacks behind the bottom navigation; Back and the up button pop the shown one.
    @Test
    public void bottomNavigationBackAndUp() {
        signIn("manager@example.com", "manager-pass");
        MainActivity main = startMain();
        assertTrue(shown(main) instanceof TimeTrackerFragment);
        tab(main, R.id.nav_settings);
        assertTrue(shown(main) instanceof SettingsFragment);
        tab(main, R.id.nav_management);
        assertTrue(shown(main) instanceof ManagementFragment);

        // Opening the jobs list, switching away and then coming back shows the jobs list again, so
        // the management tab kept its stack.
        clickRow(main, R.id.managementListCard, 1);
        tab(main, R.id.nav_time_tracker);
        assertTrue(shown(main) instanceof TimeTrackerFragment);
        tab(main, R.id.nav_management);
        assertTrue(shown(main) instanceof JobsManagementListFragment);
        // Back pops the jobs list, leaving the management menu.
        main.onBackPressed();
        assertTrue(shown(main) instanceof ManagementFragment);

        clickRow(main, R.id.managementListCard, 1);
        // Up also pops one level; at the root of the management stack, Back finishes the activity.
        Screens.up(main);
        assertTrue(shown(main) instanceof ManagementFragment);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    // A failed authentication anywhere sends the user to the login screen.
    @Test
    public void authenticationFailureOpensLogin() {
        signIn("worker@example.com", "worker-pass");
        MainActivity main = startMain();
        // Posting the failure event and idling starts LoginActivity and finishes the main
        // activity.
        EventBus.getInstance().post(new OneWayEvents.AuthenticationFailedEvent());
        Screens.idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    // A rotation keeps the timesheet detail on its card and the job editor on the row it inserted.
    @Test
    public void rotationKeepsTheShownCardAndJob() {
        signIn("manager@example.com", "manager-pass");
        // Tab index 1 of the tabs layout holds the timesheet list from which the saved card's row
        // is opened.
        TimesheetTest.saveCard("Night shift", new Date(), new Date(), 0, 0, 0, 0);
        Realm realm = Realm.getDefaultInstance();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((TabLayout) controller.get().findViewById(R.id.tabs)).getTabAt(1).select();
        clickRow(controller.get(), R.id.timesheetListCard, 0);
        // After recreate, the detail screen is still shown for the same card.
        controller.recreate();
        assertTrue(shown(controller.get()) instanceof TimesheetDetailFragment);
        assertEquals("Night shift", ((TextView) shown(controller.get()).getView().findViewById(R.id.job_name)).getText().toString());

        tab(controller.get(), R.id.nav_management);
        clickRow(controller.get(), R.id.managementListCard, 1);
        shadowOf(controller.get()).clickMenuItem(R.id.action_new_job);
        // The new-job action has inserted a row, whose key is one below the next free key.
        int inserted = Job.getNextKey(realm) - 1;
        // After recreating, the editor is still shown, and typing inserts no further job (next key
        // unchanged) while the name lands on the row inserted before the rotation.
        controller.recreate();
        assertTrue(shown(controller.get()) instanceof JobEditFragment);
        ((EditText) shown(controller.get()).getView().findViewById(R.id.job_name)).setText("Depot");
        assertEquals(inserted + 1, Job.getNextKey(realm));
        assertEquals(inserted, realm.where(Job.class).equalTo("name", "Depot").findFirst().getId());
        realm.close();
    }
}
