/*
 * Pushes a NotificationSettingsFragment straight onto the settings stack and checks that it
 * becomes visible with its own toolbar. Both that toolbar and the activity's action bar must show
 * the action_settings title. Back must then remove the screen and show the stack's first fragment
 * again.
 */
package com.lorlazo.android.settings;

import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.Toolbar;

import com.lorlazo.android.AppTestCase;
import com.lorlazo.android.nav.MainActivity;
import com.lorlazo.android.nav.TopLevelNavFragment;
import com.lorlazo.lorlazo_android.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The notification settings screen opens on the settings stack with its toolbar. */
public class NotificationSettingsFragmentTest extends AppTestCase {

    @Test
    public void opensOnSettingsStackWithItsToolbar() {
        signIn("solo@example.org", "solo-pass");
        MainActivity main = startMain();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_settings);
        // Once the settings item is selected, the settings stack is found by its tag
        // MainActivity-stack-2, and its first screen carries the tag TopLevelNavFragment-0.
        TopLevelNavFragment stack = (TopLevelNavFragment) main.getSupportFragmentManager().findFragmentByTag("MainActivity-stack-2");

        NotificationSettingsFragment screen = new NotificationSettingsFragment();
        stack.pushFragment(screen);
        assertTrue(screen.isVisible());
        Toolbar toolbar = screen.getView().findViewById(R.id.toolbar);
        assertEquals(main.getString(R.string.action_settings), toolbar.getTitle().toString());
        assertEquals(main.getString(R.string.action_settings), main.getSupportActionBar().getTitle().toString());

        main.onBackPressed();
        assertFalse(screen.isAdded());
        assertTrue(stack.findFragmentByTag("TopLevelNavFragment-0").isVisible());
    }
}
