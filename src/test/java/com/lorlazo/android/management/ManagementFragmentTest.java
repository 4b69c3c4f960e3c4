/*
 * Checks the management menu for a signed-in manager. The row titles and subtitles shown in
 * managementListCard must equal the management_titles and management_subtitles string arrays, in
 * order. Tapping the first row must show WhoIsWorkingFragment.
 */
package com.lorlazo.android.management;

import com.lorlazo.android.AppTestCase;
import com.lorlazo.android.management.whosworking.WhoIsWorkingFragment;
import com.lorlazo.android.nav.MainActivity;
import com.lorlazo.lorlazo_android.R;

import org.junit.Test;

import java.util.Arrays;

import static com.lorlazo.android.nav.Screens.clickRow;
import static com.lorlazo.android.nav.Screens.rows;
import static com.lorlazo.android.nav.Screens.shown;
import static com.lorlazo.android.nav.Screens.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ManagementFragmentTest extends AppTestCase {

    // The menu rows come from management_titles/subtitles; row 0 opens who is working.
    @Test
    public void rowsFromResourcesOpenTheirScreens() {
        signIn("manager@example.com", "manager-pass");
        MainActivity main = startMain();
        tab(main, R.id.nav_management);
        assertEquals(Arrays.asList(main.getResources().getStringArray(R.array.management_titles)),
                rows(main, R.id.managementListCard, R.id.title));
        assertEquals(Arrays.asList(main.getResources().getStringArray(R.array.management_subtitles)),
                rows(main, R.id.managementListCard, R.id.subtitle));
        // The tap goes through Screens.clickRow, which idles the main looper so the pushed screen
        // is in place before shown reads it.
        clickRow(main, R.id.managementListCard, 0);
        assertTrue(shown(main) instanceof WhoIsWorkingFragment);
    }
}
