/*
 * Base for screens that need a signed-in user: onCreate sends the user to LoginActivity when
 * Application reports no login. Account updates reach onAccountsUpdated but are ignored.
 */
package com.lorlazo.android.nav;

import android.accounts.Account;
import android.accounts.OnAccountsUpdateListener;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.lorlazo.android.Application;
import com.lorlazo.android.auth.AuthenticationService;
import com.lorlazo.android.auth.LoginActivity;

public class BaseActivity extends AppCompatActivity implements OnAccountsUpdateListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //check if loggedIn
        if(!Application.isLoggedIn()) {
            // goToLogin does not stop the caller, so code after super.onCreate in a subclass still
            // runs.
            goToLogin();
        }
    }

    //Returns true if any of the given accounts is of the Lorlazo account type
    private boolean hasLorlazoAccount(@Nullable Account[] arrayofAccounts) {
        // A null array counts as having no matching account.
        if(arrayofAccounts == null) {
            return false;
        }

        for(Account a : arrayofAccounts) {
            if (AuthenticationService.ACCOUNT_TYPE.equals(a.type)) {
                return true;
            }
        }
        return false;
    }

    protected void goToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // finish only marks this activity to close, so startActivity can still launch the login
        // screen from it afterwards.
        finish();
        startActivity(intent);
    }

    @Override
    public void onAccountsUpdated(Account[] accounts) {

    }
}
