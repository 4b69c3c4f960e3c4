/*
 * Drives LoginActivity through its form against the test backend. A good login saves a token,
 * loads the user's full name, creates one account of the app's type and starts MainActivity. A
 * second user can log in after the first user's token was refused. A wrong password blanks the
 * button and shows a snackbar, and invalid fields are flagged with no token saved. The request
 * waits for the fine location permission and shows a dialog when it is denied.
 */
package com.lorlazo.android.auth;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlazo.android.AppTestCase;
import com.lorlazo.android.GlobalCache;
import com.lorlazo.android.api.ServiceCalls;
import com.lorlazo.android.nav.MainActivity;
import com.lorlazo.lorlazo_android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging in against the stand-in backend. */
public class LoginTest extends AppTestCase {

    /**
     * Grants fine location up front, so a click on login goes to the server instead of asking for
     * the permission.
     */
    private LoginActivity startLogin() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Fills both fields and clicks login; the answer arrives from another thread, so callers wait
     * afterwards.
     */
    private static void type(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.usernameText)).setText(email);
        ((EditText) login.findViewById(R.id.passwordText)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
    }

    @Test
    public void goodLoginStoresSessionAndOpensMainScreen() {
        LoginActivity login = startLogin();
        type(login, "worker@example.com", "worker-pass");
        waitFor(login::isFinishing);

        // The app's own Application class is written out in full because android.app.Application
        // is imported for startLogin.
        assertNotNull(com.lorlazo.android.Application.getSharedPreferences().getString(GlobalCache.TOKEN, null));
        assertEquals("Walt Worker", GlobalCache.getInstance().getFullName());
        // Exactly one account of the app's type exists after this first login.
        assertEquals(1, AccountManager.get(login).getAccountsByType(AuthenticationService.ACCOUNT_TYPE).length);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void secondUserLogsInAfterTheFirstUsersTokenWasRefused() {
        signIn("worker@example.com", "worker-pass");
        List<Object> answers = new ArrayList<>();
        // A profile request made after logout gets the token refused, which clears it, as the null
        // check below confirms.
        ServiceCalls.getInstance().logout(answers::add, answers::add);
        // Answers are counted by list size because the list is not cleared between the two calls.
        waitFor(() -> answers.size() == 1);
        ServiceCalls.getInstance().profileSync(answers::add, answers::add);
        waitFor(() -> answers.size() == 2);
        assertNull(com.lorlazo.android.Application.getSharedPreferences().getString(GlobalCache.TOKEN, null));

        LoginActivity login = startLogin();
        type(login, "manager@example.com", "manager-pass");
        waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The app's account is now named for the second user.
        assertEquals("manager@example.com", com.lorlazo.android.Application.getAccount().name);
        assertEquals("Mary Manager", GlobalCache.getInstance().getFullName());
    }

    @Test
    public void wrongPasswordShowsSnackbarAndRestoresButton() {
        LoginActivity login = startLogin();
        Button button = login.findViewById(R.id.loginButton);
        String label = button.getText().toString();
        type(login, "worker@example.com", "nope");
        // The button's text is emptied while the request runs, so a blank label shows that the
        // click was accepted.
        assertEquals("", button.getText().toString());
        // The snackbar's text view exists only once the error answer has been shown.
        waitFor(() -> login.findViewById(R.id.snackbar_text) != null);
        assertEquals(login.getString(R.string.error_invalid_username_or_password),
                ((TextView) login.findViewById(R.id.snackbar_text)).getText().toString());
        assertFalse(login.isFinishing());
        // After a further second of looper time the button gets its original label back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(label, button.getText().toString());
    }

    @Test
    public void invalidFieldsNeverReachTheServer() {
        LoginActivity login = startLogin();
        // Both fields fail: the email has no @ sign and the password is empty.
        type(login, "worker.example.com", "");
        assertEquals(login.getString(R.string.error_invalid_username),
                ((EditText) login.findViewById(R.id.usernameText)).getError());
        assertEquals(login.getString(R.string.error_invalid_password),
                ((EditText) login.findViewById(R.id.passwordText)).getError());
        // The button stays clickable and no token is saved, so nothing was sent.
        assertTrue(login.findViewById(R.id.loginButton).isClickable());
        assertNull(com.lorlazo.android.Application.getSharedPreferences().getString(GlobalCache.TOKEN, null));
    }

    @Test
    public void loginWaitsForLocationPermission() {
        // No permission is granted here, unlike in startLogin.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, "worker@example.com", "worker-pass");
        // The click asks for the location permission with request code 120 instead of logging in.
        assertEquals(120, shadowOf(login).getLastRequestedPermission().requestCode);
        String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};

        // The permission result is delivered by hand; a denial shows the locations_rejected_msg
        // dialog and leaves the button usable.
        login.onRequestPermissionsResult(120, fine, new int[] {PackageManager.PERMISSION_DENIED});
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(login.getString(R.string.locations_rejected_msg), message.getText().toString());
        assertTrue(login.findViewById(R.id.loginButton).isClickable());

        // Granting through the shadow first makes the app's own permission check agree with the
        // GRANTED result that follows, after which the login completes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(fine);
        login.onRequestPermissionsResult(120, fine, new int[] {PackageManager.PERMISSION_GRANTED});
        waitFor(login::isFinishing);
    }
}
