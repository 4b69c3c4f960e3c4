/*
 * Runs the sign-in screen: it checks the email and password fields, asks for fine location
 * permission, then sends the credentials through ServiceCalls.login. A successful response goes to
 * handleLoginResponse, which compares the returned user id with the one in shared preferences and
 * either updates the stored token or stores a new account through createAccount; both paths
 * normally end in onLoginComplete. That method caches the profile, registers the account with
 * AuthenticationService, opens the app's launch activity, requests job and timesheet syncs and
 * hands a result bundle to finish(), which forwards it to any AccountManager caller picked up in
 * onCreate. showWaitingIndicator turns the login button into a progress state and back, and its
 * two calls share tempParamsData and the start time.
 */
package com.lorlazo.android.auth;

import android.Manifest;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.dd.morphingbutton.MorphingButton;
import com.dd.morphingbutton.impl.IndeterminateProgressButton;
import com.lorlazo.android.Application;
import com.lorlazo.android.GlobalCache;
import com.lorlazo.android.api.ServiceCalls;
import com.lorlazo.android.sync.jobs.JobSyncService;
import com.lorlazo.android.sync.timesheets.TimesheetSyncService;
import com.lorlazo.android.util.IntentUtils;
import com.lorlazo.android.util.LayoutParamsData;
import com.lorlazo.android.util.PermissionsUtils;
import com.lorlazo.android.util.TextUtilities;
import com.lorlazo.android.util.ViewUtils;
import com.lorlazo.lorlazo_android.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen that can also serve an AccountManager request:
 * retrieveAccountAuthenticatorResponse picks up the caller's response, and finish() reports a
 * result or a cancel back to it.
 */
public class LoginActivity extends AppCompatActivity {

    private final String TAG = LoginActivity.class.getSimpleName();

    /**
     * Built when the field is initialised, with this activity passed in. It gates both ways of
     * starting a login behind the location permission.
     */
    PermissionsUtils mPermissions = new PermissionsUtils(this);

    /**
     * Keys read from the login response JSON. USER_ID is also the shared preferences key that
     * holds the id of the last user who logged in.
     */
    private static final String API_TOKEN = "apiToken";
    private static final String USER_ID = "userId";
    private static final String USER_INFO = "userInfo";

    private IndeterminateProgressButton mLoginBtn;
    private EditText mUsername;
    private EditText mPassword;

    /**
     * The start time is set when the progress state is shown. The elapsed time is measured when it
     * is hidden, so the button stays in progress for at least 700 ms.
     */
    private long buttonAnimationStart, buttonAnimationElapsedTime;
    /**
     * Holds the button's layout weight, width, height and text from just before it turned into a
     * progress indicator, so the hide branch of showWaitingIndicator can put them back.
     */
    @Nullable
    private LayoutParamsData tempParamsData;

    /**
     * Non-null only when an AccountManager request launched this screen. finish() answers it once
     * and then sets it back to null.
     */
    private AccountAuthenticatorResponse mAccountAuthenticatorResponse = null;
    /**
     * The result that finish() sends to the AccountManager caller. If it is still null at that
     * point, the request is reported as canceled.
     */
    private Bundle mResultBundle = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is set, so the caller is told the request is still going on and
        // the response is kept for finish().
        retrieveAccountAuthenticatorResponse();
        getSupportActionBar().hide();
        setContentView(R.layout.activity_login);

        mUsername = findViewById(R.id.usernameText);
        mPassword = findViewById(R.id.passwordText);

        // When focus leaves the username field, an error on it is cleared only if the field is
        // empty. A non-empty field keeps whatever error verifyUsername last set.
        mUsername.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                focusVerifyEmail();
            }
        });

        mPassword.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                // The request code must match the case in onRequestPermissionsResult, which calls
                // login() once the permission is granted. Until then this returns false, so the
                // IME's own handling of the action also runs.
                if (!mPermissions.checkAndRequestPermissionsIfNeeded(Manifest.permission.ACCESS_FINE_LOCATION,
                        PermissionsUtils.LOCATION_REQUEST, R.string.need_locations)) {
                    return false;
                } else {
                    login();
                    return true;
                }
            }
            return false;
        });

        mLoginBtn = findViewById(R.id.loginButton);
        // The first morph only sets the button colour; its size and text come from the layout.
        MorphingButton.Params circle = MorphingButton.Params.create();
        circle.color(getResources().getColor(R.color.black_overlay));
        mLoginBtn.morph(circle);
        mLoginBtn.setOnClickListener(view -> {
            // If the permission is not granted yet, it is requested and the click does nothing
            // more. Login then starts from onRequestPermissionsResult once the user grants it.
            if (!mPermissions.checkAndRequestPermissionsIfNeeded(Manifest.permission.ACCESS_FINE_LOCATION,
                    PermissionsUtils.LOCATION_REQUEST, R.string.need_locations)) {
                return;
            }
            login();
        });
        findViewById(R.id.forgotPasswordButton).setOnClickListener(view -> openForgotPassword());
        findViewById(R.id.signUpButton).setOnClickListener(view -> openSignUpPage());
        findViewById(R.id.callButton).setOnClickListener(this::callSalesSupport);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    ///////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////
    //////////////      Login Logic          //////////////
    ///////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////

    private void focusVerifyEmail() {
        // Leaving an empty field shows no error, so the user is not warned before typing anything.
        if (TextUtils.isEmpty(mUsername.getText()))
            mUsername.setError(null);
    }

    /**
     * Marks the field with an error and returns false when TextUtilities.isValidEmail rejects the
     * text; otherwise it clears the error.
     */
    private boolean verifyUsername() {
        if (!TextUtilities.isValidEmail(mUsername.getText())) {
            mUsername.setError(getString(R.string.error_invalid_username));
            return false;
        } else {
            mUsername.setError(null);
        }
        return true;
    }
    /**
     * Fails only on an empty password. On failure it also moves focus to the password field.
     */
    private boolean verifyPassword() {
        if (TextUtils.isEmpty(mPassword.getText())) {
            mPassword.setError(getString(R.string.error_invalid_password));
            mPassword.requestFocus();
            return false;
        }
        else {
            mPassword.setError(null);
        }
        return true;
    }

    final void login() {
        // Both checks run before either result is tested, so both fields show their errors at
        // once. For example, with both fields empty, verifyPassword first focuses the password,
        // and the else-if below then moves focus to the username.
        boolean isUsernameValid = verifyUsername();
        boolean isPasswordValid = verifyPassword();


        // The button is made unclickable here and again inside showWaitingIndicator. Only the
        // error path, onLoginError or the delayed restore make it clickable again, so a second
        // request can't start while one is in flight.
        if (isPasswordValid && isUsernameValid) {
            //Dismiss Keyboard
            ViewUtils.dismissKeyboard(this);

            // Show the progress indicator
            showWaitingIndicator(true);
            mLoginBtn.setClickable(false);

            final String username = mUsername.getText().toString();
            final String password = mPassword.getText().toString();

            // The username and password are copied before the call, so the response handler uses
            // the name that was actually sent even if the field changes while the request is
            // running.
            ServiceCalls.getInstance().login(
                    username,
                    password,
                    response -> {
                        showWaitingIndicator(false);
                        handleLoginResponse(response, username);
                    },
                    error -> {
                        showWaitingIndicator(false);
                        mLoginBtn.setClickable(true);
                        // The message is picked from the error's cause. With no cause, the error's
                        // own message is shown. A NoConnectionError, AuthFailureError or
                        // TimeoutError cause each maps to its own string, and any other cause gets
                        // the generic error text.
                        String errorMsg = error.getCause() == null ? error.getMessage() : (
                                error.getCause() instanceof NoConnectionError ? getString(R.string.not_connected_toast_error) : (
                                        error.getCause() instanceof AuthFailureError ? getString(R.string.error_invalid_username_or_password) : (
                                                error.getCause() instanceof TimeoutError ? getString(R.string.time_out_error) : getString(R.string.generic_error))));
                        // Retry calls login() again, so the fields are checked again with whatever
                        // they hold at that moment.
                        Snackbar.make(findViewById(R.id.coordinator), errorMsg, Snackbar.LENGTH_LONG)
                                .setAction(R.string.retry, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        login();
                                    }
                                })
                                .show();
                    });
        }
        else if (!isUsernameValid) {
            // Only reached when the password passed or both failed. In either case focus ends on
            // the username field.
            mUsername.requestFocus();
        }
    }

    /**
     * Expects the response to hold data.apiToken and data.userInfo.userId. A missing key throws
     * JSONException, which is caught below and shown as a server error.
     */
    private void handleLoginResponse(@NonNull JSONObject response, @NonNull String username) {
        try {
        JSONObject data = response.getJSONObject("data");
        String apiToken = data.getString(API_TOKEN);
        int userId = data.getJSONObject(USER_INFO).getInt(USER_ID);
        // -1 means no user has been stored yet, and that leads to the plain createAccount path.
        int  mySavedUserId = Application.getSharedPreferences().getInt(USER_ID, -1);

        if (mySavedUserId != -1) {
            // When the id differs from the stored one, the stored data is cleared and the old
            // account removed; once it is gone, the login goes on as a new account's does.
            if (mySavedUserId != userId) {
                // a different user was stored: clear the stored data
                AuthenticationService.clearSharedPreferences();
                // The old account is removed asynchronously, and the new one is created only in
                // the callback. Because that callback runs after this try block has ended, it
                // catches its own JSONException.
                AccountManager.get(this).removeAccount(Application.getAccount(), future -> {
                    try {
                        createAccount(apiToken, data);
                    } catch (JSONException e) {
                        onLoginError(R.string.error_server);
                    }
                }, null);
            }else {
                //update the sharedPrefs
                updateAccount(apiToken, data);
            }
        }else {
            // create a new account
                createAccount(apiToken, data);
        }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "JSON exception in login response!", e);
            onLoginError(R.string.error_server);
        }
    }

    /**
     * Stores the token and the user id, so the next login can compare ids. Here response is the
     * inner data object, so userInfo is read straight from it.
     */
    private void createAccount(@NonNull String apiToken, @NonNull JSONObject response) throws JSONException {
        Application.getSharedPreferences().edit()
            .putString(GlobalCache.TOKEN, apiToken)
            .putInt(USER_ID, response.getJSONObject(USER_INFO).getInt(USER_ID)).apply();
            onLoginComplete(response);
    }


    /**
     * The same user is logging in again, so only the token is replaced; the stored user id stays
     * as it is.
     */
    private void updateAccount(String apiToken, JSONObject response) throws JSONException {
        Application.getSharedPreferences().edit().putString(GlobalCache.TOKEN, apiToken).apply();
        onLoginComplete(response);
    }

    /**
     * Sets the cached user info that setProfileSyncResponse has already set, then creates the
     * account with the email, the user id read as a string and the token.
     */
    private void updateLoggedInUserInfo(JSONObject userInfo, String apiToken) {
        //Update global cache
        GlobalCache.getInstance().setCurrentUserInfo(userInfo);
        try {
            AuthenticationService.createAccount(
                    userInfo.getString("email"), userInfo.getString(USER_ID), apiToken);
            // Also caches the token for getAuthToken, on a new account and on an existing one.
            AuthenticationService.updateToken(apiToken);
        } catch (JSONException e) {
            // The exception is only printed, so onLoginComplete still goes on to launch the app
            // and finish.
            e.printStackTrace();
        }
    }

    /**
     * Passing true saves the button's layout and text and morphs it into a progress indicator.
     * Passing false restores it after a delay. On success, false is passed twice, once in login's
     * response handler and again in onLoginComplete, and each call posts its own restore measured
     * from the same start time.
     */
    private void showWaitingIndicator(boolean show) {
        if (show) {
            if (mLoginBtn != null) {
                mLoginBtn.setClickable(false);
                // The cast assumes the button's parent is a LinearLayout.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mLoginBtn.getLayoutParams();
                tempParamsData = new LayoutParamsData(
                        lp.weight, lp.width, lp.height, mLoginBtn.getText().toString());

                // Weight 0 with MATCH_PARENT width lets the progress indicator span the row,
                // whatever weight the layout gave the button.
                lp.weight = 0;
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                mLoginBtn.setLayoutParams(lp);
                mLoginBtn.morphToProgress(getResources().getColor(R.color.black_overlay),
                        50,
                        100, 100, 500, getResources().getColor(R.color.black_overlay),
                        getResources().getColor(R.color.black_overlay),
                        getResources().getColor(R.color.black_overlay),
                        getResources().getColor(R.color.black_overlay));
            }
            buttonAnimationStart = System.currentTimeMillis();
        } else {
            // Finds out how much of the 700 ms minimum is left. For example, a response after 250
            // ms waits 450 ms more, while one after 900 ms gives -200, which is clamped to 0 so
            // the restore runs at once.
            buttonAnimationElapsedTime = System.currentTimeMillis() - buttonAnimationStart;
            final int timeRemain = (int)(700- buttonAnimationElapsedTime);
            new Handler().postDelayed(() -> {
                // Restore the login button
                try {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mLoginBtn.getLayoutParams();
                    lp.weight = tempParamsData.getWeight();
                    lp.width = tempParamsData.getWidth();
                    lp.height = tempParamsData.getHeight();
                    mLoginBtn.setLayoutParams(lp);

                    // A zero duration snaps the button straight back to its saved size, colour and
                    // text instead of animating.
                    MorphingButton.Params params = MorphingButton.Params.create()
                            .duration(0)
                            .width(lp.width)
                            .height(lp.height)
                            .color(getResources().getColor(R.color.black_overlay))
                            .colorPressed(getResources().getColor(R.color.black_overlay))
                            .text(tempParamsData.getText());
                    mLoginBtn.morph(params);
                    mLoginBtn.setClickable(true);
                } catch (IllegalStateException e) {
                    //ignore
                }
            }, timeRemain < 0 ? 0 : timeRemain);
        }
    }
    /**
     * Response is the data object that createAccount or updateAccount received, so userInfo,
     * apiToken and companyInfo are all read from it.
     */
    private void onLoginComplete(JSONObject response) {
        setProfileSyncResponse(response);

        Application.logUser();

        showWaitingIndicator(false);

        //Store user info and token
        try {
            updateLoggedInUserInfo(response.getJSONObject(USER_INFO), response.getString(API_TOKEN));

            // Opens the app's own launch activity. If a JSONException is thrown anywhere in this
            // block, finish() is never reached and the login screen stays open.
            Intent i = getPackageManager().getLaunchIntentForPackage( getPackageName() );
            startActivity(i);
            //Sync
            JobSyncService.requestSync();
            TimesheetSyncService.requestSync();
            // An AccountManager request that opened this screen is answered with the new login.
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, response.getJSONObject(USER_INFO).getString("email"));
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, AuthenticationService.ACCOUNT_TYPE);
            result.putString(AccountManager.KEY_AUTHTOKEN, response.getString(API_TOKEN));
            setAccountAuthenticatorResult(result);
            // Runs after setAccountAuthenticatorResult, so the overridden finish() sends the
            // bundle instead of a cancel.
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setProfileSyncResponse(JSONObject response) {
        try {
            GlobalCache.getInstance().setCurrentUserInfo(response.getJSONObject(USER_INFO));
            // User info is cached before company info, so if companyInfo is missing the user info
            // is already set and only the error is logged.
            GlobalCache.getInstance().setCurrentCompanyInfo(response.getJSONObject("companyInfo"));
        } catch (JSONException e) {
            Log.e(TAG, "Login service call should not be missing the 'Profile' section!");
            e.printStackTrace();
        }
    }

    /**
     * Takes a string resource id. It restores the button and re-enables it so the user can try
     * again.
     */
    private void onLoginError(int errorMessage) {
        showWaitingIndicator(false);
        mLoginBtn.setClickable(true);

        Snackbar.make(findViewById(R.id.coordinator), errorMessage, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Set the result that is to be sent as the result of the request that caused this
     * Activity to be launched. If result is null or this method is never called then
     * the request will be canceled.
     * @param result this is returned as the result of the AbstractAccountAuthenticator request
     */
    public final void setAccountAuthenticatorResult(Bundle result) {
        mResultBundle = result;
    }

    /**
     * Retrieves the AccountAuthenticatorResponse from the intent, if present.
     */
    protected void retrieveAccountAuthenticatorResponse() {
        mAccountAuthenticatorResponse =
                getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (mAccountAuthenticatorResponse != null) {
            // Tells the AccountManager caller that the request is still being handled.
            mAccountAuthenticatorResponse.onRequestContinued();
        }
    }

    /**
     * Sends the result or an AccountManager.ERROR_CODE_CANCELED error if a result isn't present.
     */
    @Override
    public void finish() {
        if (mAccountAuthenticatorResponse != null) {
            // send the result bundle back if set, otherwise send an error.
            if (mResultBundle != null) {
                mAccountAuthenticatorResponse.onResult(mResultBundle);
            } else {
                mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED,
                        "canceled");
            }
            // Clearing the response means a second call to finish() answers the caller only once.
            mAccountAuthenticatorResponse = null;
        }
        super.finish();
    }

    ///////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////
    //////////////         Help Links        //////////////
    ///////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////

    private void openForgotPassword() {
        openLink("https://app.worktime.example//password/reset");
    }

    private void openSignUpPage() {
        openLink("https://app.worktime.example/register");
    }

    /**
     * Hands the URL to any app that can view it through ACTION_VIEW.
     */
    private void openLink(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    ///////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////
    //////////////           Phone           //////////////
    ///////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////

    private void callSalesSupport(View view) {
        final String phoneNum = "5550100123";
        Intent dialIntent = IntentUtils.dialIntent(phoneNum);
        // The dial intent is started only when IntentUtils.checkIntent returns true for it, given
        // the view and the error string.
        if (IntentUtils.checkIntent(dialIntent, view, R.string.error_call)) {
            startActivity(dialIntent);
        }
    }

    ///////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////
    //////////////         Permissions       //////////////
    ///////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the location request code used by the login button and the password field's Go
        // action is handled. Other codes do nothing.
        switch (requestCode) {
            case PermissionsUtils.LOCATION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Finishes the login that the permission request held back, using the current
                    // field contents.
                    login();
                } else {
                    //user said NO for the app to work with locations
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.locations_rejected_msg);
                    // The OK button only closes the dialog. Login is not attempted, so the user
                    // has to tap login again to be asked once more.
                    builder.setPositiveButton(R.string.ok, (dialog, whichButton) -> { });
                    builder.show();
                }
                return;
            }
        }
    }
}
