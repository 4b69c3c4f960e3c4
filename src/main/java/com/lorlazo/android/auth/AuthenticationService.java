/*
 * Runs this app's Android account authenticator and offers static helpers that create, rename,
 * refresh and clear its one account and token in AccountManager. The system binds to the service
 * and receives the inner authenticator's binder. getAuthToken answers from the cached token, or
 * returns a LoginActivity intent carrying the caller's response when no token is cached. The
 * static helpers store each token both as the account password and as the TOKEN_TYPE auth token
 * that getAuthToken reads. ACCOUNT_TYPE comes from a string resource when the class loads, so
 * Application's instance must exist before the class is first touched.
 */
package com.lorlazo.android.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.NetworkErrorException;
import android.accounts.OperationCanceledException;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.lorlazo.android.Application;
import com.lorlazo.android.api.ServiceCalls;
import com.lorlazo.lorlazo_android.R;

import java.io.IOException;

import javax.inject.Inject;

public class AuthenticationService extends Service {
    private static final String TAG = AuthenticationService.class.getSimpleName();

    public static final String TOKEN_TYPE = "com.lorlazo.app";
    public static final String KEY_USER_ID = "UserID";
    public static final String ACCOUNT_TYPE;

    @Inject ServiceCalls mServiceCalls;

    private AccountAuthenticator mAuthenticator;

    static {
        // Runs once, on first use of the class; Application.getInstance() must already return a
        // live instance at that point.
        ACCOUNT_TYPE = Application.getInstance().getString(R.string.account_type);
    }

    @Override
    public void onCreate() {
        // Built here so that onBind, which the system calls after onCreate, always has an
        // authenticator whose binder it can return.
        mAuthenticator = new AccountAuthenticator(this);
    }

    public class AccountAuthenticator extends AbstractAccountAuthenticator {
        private final Context mContext;

        public AccountAuthenticator(Context context) {
            super(context);
            this.mContext = context;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
            // No account is created here; the returned bundle holds only the login intent, which
            // the caller launches.
            return bundleWithLoginIntent(response);
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
            // Only TOKEN_TYPE is served; any other type throws instead of returning an error
            // bundle.
            if(!authTokenType.equals(TOKEN_TYPE)) throw new IllegalStateException("Requested unknown auth token type: " + authTokenType);

            final AccountManager am = AccountManager.get(mContext);
            // peekAuthToken reads only the local cache and makes no network call; both a null and
            // an empty token fall through to the login intent.
            final String authToken = am.peekAuthToken(account, authTokenType);

            if (!TextUtils.isEmpty(authToken)) {
                return bundleWithToken(account, authToken);
            }

            return bundleWithLoginIntent(response);
        }

        private Bundle bundleWithLoginIntent(AccountAuthenticatorResponse response) {
            final Intent intent = new Intent(mContext, LoginActivity.class);
            // The response travels inside the intent so the login screen can deliver its result
            // back to the waiting AccountManager caller.
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            final Bundle bundle = new Bundle();
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return bundle;
        }

        private Bundle bundleWithToken(Account account, String token) {
            final Bundle bundle = new Bundle();
            bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            bundle.putString(AccountManager.KEY_AUTHTOKEN, token);
            return bundle;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }

    public static boolean createAccount(@NonNull String email, @NonNull String userId, @NonNull String token) {
        final AccountManager manager = AccountManager.get(Application.getInstance());
        // The email is the account name, so an email change needs renameAccount rather than a data
        // update.
        final Account account = new Account(email, ACCOUNT_TYPE);

        final Bundle bundle = new Bundle();
        bundle.putString(KEY_USER_ID, userId);

        // The token is stored as the account password; addAccountExplicitly returns false when the
        // account cannot be added, for example when it already exists.
        boolean accountAdded = manager.addAccountExplicitly(account, token, bundle);

        // User data is cleared only after a successful add, so a failed add leaves existing data
        // untouched.
        if(accountAdded) Application.clearDataForNewUser(userId);

        return accountAdded;
    }

    public static void renameAccount(@NonNull String newEmail) {
        Account currentAccount = Application.getAccount();

        // With no account, or with an unchanged name, the method returns without touching
        // AccountManager.
        if(currentAccount == null || currentAccount.name.equals(newEmail)) return; /* no account or no email change */

        AccountManager accountManager = AccountManager.get(Application.getInstance());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Both callback and handler are null, so the rename runs without any result being
            // checked here.
            accountManager.renameAccount(currentAccount, newEmail, null, null);
        }
        else {
            // Before API 21 an Account can't be renamed, so remove it and recreate it with the previous account info
            String userId = accountManager.getUserData(currentAccount, AuthenticationService.KEY_USER_ID);
            // The user id and token are read before removal because they are gone once the account
            // is removed.
            String token = accountManager.getPassword(currentAccount);
            // With a null handler, AccountManager posts the callback to the main thread once
            // removal finishes.
            accountManager.removeAccount(currentAccount,
                    (future) -> {
                        try {
                            if (future.getResult()) {
                                // Recreating the account goes through createAccount, which also
                                // clears data for the same user id when the add succeeds.
                                createAccount(newEmail, userId, token);
                            } else {
                                Log.e(TAG, "Failed deleting account to recreate for rename");
                            }
                        } catch (AuthenticatorException | OperationCanceledException | IOException e) {
                            Log.e(TAG, "Exception deleting account to recreate for rename: " + e);
                        }
                    }, null);
        }
    }

    public static void updateToken(String token) {
        final AccountManager accountManager = AccountManager.get(Application.getInstance());
        final Account account = Application.getAccount();
        updateToken(accountManager, account, token);
    }

    private static void updateToken(AccountManager accountManager, Account account, String token) {
        // The password and the cached TOKEN_TYPE token are kept equal; getAuthToken peeks the
        // cached one, and removeToken reads the password.
        accountManager.setPassword(account, token);
        accountManager.setAuthToken(account, TOKEN_TYPE, token);
    }

    public static void invalidateToken(@Nullable String authToken) {
        AccountManager accountManager = AccountManager.get(Application.getInstance());
        // Removes the token from the cache for this account type, so the next getAuthToken call
        // with nothing cached returns the login intent.
        accountManager.invalidateAuthToken(ACCOUNT_TYPE, authToken);
    }

    public static void removeToken() {
        final AccountManager accountManager = AccountManager.get(Application.getInstance());
        final Account account = Application.getAccount();
        // The token is taken from the password so that the matching cached auth token can be
        // invalidated.
        final String authToken = accountManager.getPassword(account);
        accountManager.invalidateAuthToken(ACCOUNT_TYPE, authToken);
        // The account itself stays; only its stored token is cleared.
        accountManager.setPassword(account, null);
    }

    /**
     * Synchronized on the class, so concurrent calls clear notifications and preferences one after
     * another.
     */
    public static synchronized void clearSharedPreferences() {
        clearAllLorlazoNotifications();
        // apply() writes the cleared preferences in the background, while the in-memory values are
        // emptied immediately.
        Application.getSharedPreferences().edit().clear().apply();
    }

    /** Cancels all Lorlazo notifications */
    private static void clearAllLorlazoNotifications() {
        ((NotificationManager) Application.getInstance().getSystemService(NOTIFICATION_SERVICE))
                .cancelAll();
    }
}
