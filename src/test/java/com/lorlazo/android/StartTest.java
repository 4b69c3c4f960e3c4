/*
 * Follows a cold start. The package's launch intent names MainActivity, which, with no saved
 * token, finishes at once and starts LoginActivity. That intent is then run to confirm that the
 * login form's three controls exist.
 */
package com.lorlazo.android;

import android.content.Intent;

import com.lorlazo.android.auth.LoginActivity;
import com.lorlazo.android.nav.MainActivity;
import com.lorlazo.lorlazo_android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher intent, with no saved token, ends on the login screen. */
public class StartTest extends AppTestCase {

    @Test
    public void launcherWithoutTokenGoesToLogin() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // setup() runs the whole create, start and resume sequence, so whether the activity is
        // finishing can be checked right after.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        assertTrue(main.get().isFinishing());
        // Robolectric records the intent passed to startActivity instead of launching it; this
        // reads it back.
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // Building LoginActivity from that same intent keeps any extras it carries.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertNotNull(login.findViewById(R.id.usernameText));
        assertNotNull(login.findViewById(R.id.passwordText));
        assertNotNull(login.findViewById(R.id.loginButton));
    }
}
