package com.lorlazo.android.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import com.lorlazo.android.AppTestCase;
import com.lorlazo.android.Application;
import com.lorlazo.android.GlobalCache;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** J3: the account authenticator and its token helpers. */
public class AuthenticationServiceTest extends AppTestCase {

    private static AuthenticationService.AccountAuthenticator authenticator() {
        AuthenticationService service = Robolectric.buildService(AuthenticationService.class).create().get();
        assertNotNull(service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        return service.new AccountAuthenticator(service);
    }

    private static String token(AuthenticationService.AccountAuthenticator auth, Account account) throws Exception {
        return auth.getAuthToken(null, account, AuthenticationService.TOKEN_TYPE, null).getString(AccountManager.KEY_AUTHTOKEN);
    }

    @Test
    public void addAccountAnswersTheLoginScreenAndGetAuthTokenTheStoredToken() throws Exception {
        AuthenticationService.AccountAuthenticator auth = authenticator();
        Intent login = auth.addAccount(null, AuthenticationService.ACCOUNT_TYPE, AuthenticationService.TOKEN_TYPE, null, null)
                .getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.hasExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));

        signIn("worker@example.com", "worker-pass");
        Account account = Application.getAccount();
        Bundle answer = auth.getAuthToken(null, account, AuthenticationService.TOKEN_TYPE, null);
        assertNotNull(answer.getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals(Application.getSharedPreferences().getString(GlobalCache.TOKEN, null), answer.getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals("worker@example.com", answer.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(AuthenticationService.ACCOUNT_TYPE, answer.getString(AccountManager.KEY_ACCOUNT_TYPE));
        assertThrows(IllegalStateException.class, () -> auth.getAuthToken(null, account, "other.type", null));
    }

    @Test
    public void tokenHelpersChangeWhatTheAppReads() throws Exception {
        AuthenticationService.AccountAuthenticator auth = authenticator();
        AuthenticationService.createAccount("worker@example.com", "2", "tok-1");
        AuthenticationService.updateToken("tok-1");
        Account account = Application.getAccount();
        AccountManager manager = AccountManager.get(Application.getInstance());

        AuthenticationService.invalidateToken("tok-1");
        assertNull(token(auth, account));
        assertEquals("tok-1", manager.getPassword(account));

        AuthenticationService.updateToken("tok-2");
        AuthenticationService.removeToken();
        assertNull(token(auth, account));
        assertNull(manager.getPassword(account));

        Application.getSharedPreferences().edit().putString(GlobalCache.TOKEN, "tok-2").commit();
        assertTrue(Application.isLoggedIn());
        AuthenticationService.clearSharedPreferences();
        assertFalse(Application.isLoggedIn());

        AuthenticationService.renameAccount("worker@example.com");
        assertEquals(account, Application.getAccount());
    }
}
