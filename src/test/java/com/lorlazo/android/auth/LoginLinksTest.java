/*
 * Checks the login screen's help buttons. Forgot-password and sign-up each start a browser VIEW
 * intent for a fixed address. The call button shows the error_call snackbar until some app can
 * handle its dial intent, and from then on it starts that dial intent.
 */
package com.lorlazo.android.auth;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.lorlazo.android.AppTestCase;
import com.lorlazo.lorlazo_android.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The help links of the login screen. */
public class LoginLinksTest extends AppTestCase {

    @Test
    public void forgotPasswordAndSignUpOpenTheBrowser() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgotPasswordButton).performClick();
        // getNextStartedActivity removes the intent it returns, so the two clicks are read back in
        // order.
        Intent forgot = shadowOf(login).getNextStartedActivity();
        login.findViewById(R.id.signUpButton).performClick();
        Intent signUp = shadowOf(login).getNextStartedActivity();

        assertEquals(Intent.ACTION_VIEW, forgot.getAction());
        assertEquals("https://app.worktime.example//password/reset", forgot.getDataString());
        assertEquals(Intent.ACTION_VIEW, signUp.getAction());
        assertEquals("https://app.worktime.example/register", signUp.getDataString());
    }

    @Test
    public void callOpensTheDialerOnlyWhenAnAppCanDial() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.callButton).performClick();
        // Idles the main looper so posted UI work, such as showing the snackbar, has run before
        // its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(login.getString(R.string.error_call),
                ((TextView) login.findViewById(R.id.snackbar_text)).getText().toString());

        // installHandler registers an app that resolves exactly this dial intent, so the next
        // click finds a dialer.
        installHandler(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:5550100123")));
        login.findViewById(R.id.callButton).performClick();
        Intent dial = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100123", dial.getDataString());
    }
}
