/*
 * Checks, through Robolectric, that the notes button refuses to open the editor until the user has
 * clocked in. It then edits the notes, saves them onto the card that clock-in created, and reopens
 * them, with an activity recreation in between.
 */
package com.lorlazo.android.timetracking.timecard;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.lorlazo.android.AppTestCase;
import com.lorlazo.android.GlobalCache;
import com.lorlazo.android.nav.MainActivity;
import com.lorlazo.android.timetracking.TimeCardFragmentTest;
import com.lorlazo.lorlazo_android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Notes of the open time card. */
public class NotesFragmentTest extends AppTestCase {

    @Test
    public void notesNeedClockInThenAreSavedToTheOpenCard() {
        signIn("solo@example.org", "solo-pass");
        // setup() runs the activity through create, start and resume, so its views can be found
        // and clicked straight away.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();

        main.findViewById(R.id.notesButton).performClick();
        // With no open card, the button only shows a toast, and no notes field is attached.
        assertEquals(main.getString(R.string.clock_in_for_notes), ShadowToast.getTextOfLatestToast());
        assertNull(main.findViewById(R.id.notes));

        main.findViewById(R.id.clockInButton).performClick();
        // Keeps the id that clock-in stored, so the saved notes can later be read straight from
        // that card.
        String id = GlobalCache.getInstance().getLastTimeSheetId();
        main.findViewById(R.id.notesButton).performClick();
        controller.recreate(); // the notes stay editable and saved to the card after a rotation
        // After recreate the controller holds a new activity, and the old reference points to the
        // destroyed one.
        main = controller.get();
        EditText notes = main.findViewById(R.id.notes);
        assertEquals("", notes.getText().toString());
        notes.setText("Fixed the sink");
        // Looks the toolbar up from the notes field's parent, so the notes screen's own toolbar is
        // checked and not another one in the activity.
        Toolbar toolbar = ((View) notes.getParent()).findViewById(R.id.toolbar);
        assertEquals(main.getString(R.string.notes), toolbar.getTitle().toString());
        toolbar.getMenu().performIdentifierAction(R.id.action_save, 0);

        assertEquals("Fixed the sink", TimeCardFragmentTest.card(id).getNotes());
        // Saving closes the editor, and reopening it loads the stored text.
        assertNull(main.findViewById(R.id.notes));
        main.findViewById(R.id.notesButton).performClick();
        assertEquals("Fixed the sink", ((EditText) main.findViewById(R.id.notes)).getText().toString());
    }
}
