/*
 * Checks the clock-in modal on the first top-level navigation stack. Pushing it puts it on top
 * with the clock-in title and a save item in its toolbar. Triggering save leaves it on top, while
 * the toolbar's image button pops it back to the time tracker.
 */
package com.lorlazo.android.timetracking;

import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;

import com.lorlazo.android.AppTestCase;
import com.lorlazo.android.nav.MainActivity;
import com.lorlazo.android.nav.TopLevelNavFragment;
import com.lorlazo.lorlazo_android.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The clock-in modal opens on the time tracker stack with its toolbar, and its close icon pops it. */
public class ClockInFragmentTest extends AppTestCase {

    @Test
    public void opensAsModalAndClosesFromToolbar() {
        signIn("solo@example.org", "solo-pass");
        MainActivity main = startMain();
        // The first top-level stack is found by its fragment tag.
        TopLevelNavFragment stack = (TopLevelNavFragment) main.getSupportFragmentManager().findFragmentByTag("MainActivity-stack-0");

        ClockInFragment modal = ClockInFragment.newInstance();
        stack.pushModalFragment(modal);
        assertSame(modal, stack.getTopFragment());
        Toolbar toolbar = modal.getView().findViewById(R.id.toolbar);
        assertEquals(main.getString(R.string.action_clock_in), toolbar.getTitle().toString());
        assertNotNull(toolbar.getMenu().findItem(R.id.action_save));
        // performIdentifierAction returns true when the item is handled. The modal staying on top
        // shows that save does not close it.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_save, 0));
        assertSame(modal, stack.getTopFragment());

        // The close icon has no id, so every ImageButton child of the toolbar is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(stack.getTopFragment() instanceof TimeTrackerFragment);
        assertFalse(modal.isAdded());
    }
}
