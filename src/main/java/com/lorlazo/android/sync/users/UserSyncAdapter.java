/*
 * Hooks user syncing into Android's sync framework by extending AbstractThreadedSyncAdapter, whose
 * onPerformSync the framework calls on a background thread. A Volley listener built in
 * performSyncCall logs each JSON response and then hands it to handleGetUsersResponse.
 */
package com.lorlazo.android.sync.users;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Response;

import org.json.JSONObject;

public class UserSyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = "UserSyncAdapter";

    public UserSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
    }

    private void performSyncCall() {
        // Declared as a local class so the callback can reach the adapter's private
        // handleGetUsersResponse. It logs the raw JSON before passing it on.
        class ResponseListener implements Response.Listener<JSONObject> {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                handleGetUsersResponse(response);
            }
        }

        new ResponseListener();
    }

    private void handleGetUsersResponse(JSONObject response) {

    }
}
