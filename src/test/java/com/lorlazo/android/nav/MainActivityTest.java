package com.lorlazo.android.nav;

import android.content.Intent;

import com.lorlazo.android.AppTestCase;
import com.lorlazo.android.auth.LoginActivity;
import com.lorlazo.android.events.EventBus;
import com.lorlazo.android.events.OneWayEvents;
import com.lorlazo.android.management.ManagementFragment;
import com.lorlazo.android.management.jobs.JobsManagementListFragment;
import com.lorlazo.android.settings.SettingsFragment;
import com.lorlazo.android.timetracking.TimeTrackerFragment;
import com.lorlazo.lorlazo_android.R;

import org.junit.Test;

import static com.lorlazo.android.nav.Screens.clickRow;
import static com.lorlazo.android.nav.Screens.shown;
import static com.lorlazo.android.nav.Screens.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestCase {

    // J4: three kept stacks behind the bottom navigation; Back and the up button pop the shown one.
    @Test
    public void bottomNavigationBackAndUp() {
        signIn("manager@example.com", "manager-pass");
        MainActivity main = startMain();
        assertTrue(shown(main) instanceof TimeTrackerFragment);
        tab(main, R.id.nav_settings);
        assertTrue(shown(main) instanceof SettingsFragment);
        tab(main, R.id.nav_management);
        assertTrue(shown(main) instanceof ManagementFragment);

        clickRow(main, R.id.managementListCard, 1);
        tab(main, R.id.nav_time_tracker);
        assertTrue(shown(main) instanceof TimeTrackerFragment);
        tab(main, R.id.nav_management);
        assertTrue(shown(main) instanceof JobsManagementListFragment);
        main.onBackPressed();
        assertTrue(shown(main) instanceof ManagementFragment);

        clickRow(main, R.id.managementListCard, 1);
        Screens.up(main);
        assertTrue(shown(main) instanceof ManagementFragment);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    // J4: a failed authentication anywhere sends the user to the login screen.
    @Test
    public void authenticationFailureOpensLogin() {
        signIn("worker@example.com", "worker-pass");
        MainActivity main = startMain();
        EventBus.getInstance().post(new OneWayEvents.AuthenticationFailedEvent());
        Screens.idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
