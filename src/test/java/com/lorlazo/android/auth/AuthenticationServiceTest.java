/*
 * Tests AuthenticationService's account authenticator and its static token helpers. addAccount,
 * and getAuthToken with no cached token, both answer with an intent for LoginActivity. After a
 * sign-in, getAuthToken answers the stored token with the account name and type, and it rejects
 * other token types. Invalidating a token clears the cached token but keeps the account password,
 * while removeToken clears both. Clearing shared preferences ends the logged-in state, and
 * renaming an account to its current name leaves it equal.
 */
package com.lorlazo.android.auth;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.lorlazo.android.AppTestCase;
import com.lorlazo.android.Application;
import com.lorlazo.android.GlobalCache;
import com.lorlazo.lorlazo_android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account authenticator and its token helpers. */
public class AuthenticationServiceTest extends AppTestCase {

    /**
     * The service must return a binder for the authenticator intent; the authenticator under test
     * is then built directly as an inner instance of that service.
     */
    private static AuthenticationService.AccountAuthenticator authenticator() {
        AuthenticationService service = Robolectric.buildService(AuthenticationService.class).create().get();
        assertNotNull(service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        return service.new AccountAuthenticator(service);
    }

    /**
     * Reads only the token string, which is null when the authenticator has no cached token to
     * give.
     */
    private static String token(AuthenticationService.AccountAuthenticator auth, Account account) throws Exception {
        return auth.getAuthToken(null, account, AuthenticationService.TOKEN_TYPE, null).getString(AccountManager.KEY_AUTHTOKEN);
    }

    @Test
    public void addAccountAnswersTheLoginScreenAndGetAuthTokenTheStoredToken() throws Exception {
        AuthenticationService.AccountAuthenticator auth = authenticator();
        // addAccount does not create an account; it answers with an intent for the login screen
        // that carries the authenticator response.
        Intent login = auth.addAccount(null, AuthenticationService.ACCOUNT_TYPE, AuthenticationService.TOKEN_TYPE, null, null)
                .getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.hasExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));

        signIn("worker@example.com", "worker-pass");
        Account account = Application.getAccount();
        Bundle answer = auth.getAuthToken(null, account, AuthenticationService.TOKEN_TYPE, null);
        assertNotNull(answer.getString(AccountManager.KEY_AUTHTOKEN));
        // The token handed out equals the one that the sign-in saved in shared preferences.
        assertEquals(Application.getSharedPreferences().getString(GlobalCache.TOKEN, null), answer.getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals("worker@example.com", answer.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(AuthenticationService.ACCOUNT_TYPE, answer.getString(AccountManager.KEY_ACCOUNT_TYPE));
        // Any token type other than TOKEN_TYPE throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> auth.getAuthToken(null, account, "other.type", null));
    }

    @Test
    public void tokenHelpersChangeWhatTheAppReads() throws Exception {
        AuthenticationService.AccountAuthenticator auth = authenticator();
        AuthenticationService.createAccount("worker@example.com", "2", "tok-1");
        AuthenticationService.updateToken("tok-1");
        Account account = Application.getAccount();
        AccountManager manager = AccountManager.get(Application.getInstance());

        // Invalidation drops only the cached auth token; the password, checked next, keeps tok-1.
        AuthenticationService.invalidateToken("tok-1");
        assertNull(token(auth, account));
        assertEquals("tok-1", manager.getPassword(account));

        AuthenticationService.updateToken("tok-2");
        // removeToken clears the password too, even after tok-2 was set as the token.
        AuthenticationService.removeToken();
        assertNull(token(auth, account));
        assertNull(manager.getPassword(account));

        // isLoggedIn follows the TOKEN preference: writing it directly makes it read true, and
        // clearSharedPreferences makes it false.
        Application.getSharedPreferences().edit().putString(GlobalCache.TOKEN, "tok-2").commit();
        assertTrue(Application.isLoggedIn());
        AuthenticationService.clearSharedPreferences();
        assertFalse(Application.isLoggedIn());

        // Renaming to the current name leaves an account equal to the old one.
        AuthenticationService.renameAccount("worker@example.com");
        assertEquals(account, Application.getAccount());
    }

    // With no cached token the caller is sent to the login screen, which answers the request with the login.
    @Test
    public void missingTokenAnswersTheLoginScreenWhichReportsTheLogin() throws Exception {
        // No updateToken call follows, so getAuthToken finds no cached token and answers with a
        // login intent.
        AuthenticationService.createAccount("worker@example.com", "102", "tok-1");
        // A one-slot array lets the anonymous callback store the result that the test waits on.
        Bundle[] result = new Bundle[1];
        // Plays the role of AccountManager's caller; an error stores an empty bundle, so the wait
        // still ends and the asserts below fail.
        AccountAuthenticatorResponse response = new AccountAuthenticatorResponse(new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle value) { result[0] = value; }
            public void onRequestContinued() { }
            public void onError(int code, String message) { result[0] = new Bundle(); }
        });
        Intent intent = authenticator().getAuthToken(response, Application.getAccount(), AuthenticationService.TOKEN_TYPE, null)
                .getParcelable(AccountManager.KEY_INTENT);

        // Without this grant, clicking the login button only requests the location permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.usernameText)).setText("worker@example.com");
        ((EditText) login.findViewById(R.id.passwordText)).setText("worker-pass");
        login.findViewById(R.id.loginButton).performClick();
        waitFor(() -> result[0] != null);
        assertEquals("worker@example.com", result[0].getString(AccountManager.KEY_ACCOUNT_NAME));
        // The response carries the same token that the login saved to shared preferences.
        assertEquals(Application.getSharedPreferences().getString(GlobalCache.TOKEN, null), result[0].getString(AccountManager.KEY_AUTHTOKEN));
    }
}
