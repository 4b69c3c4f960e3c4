/*
 * Runs a profile sync each time the framework calls it. It keeps periodic profile syncing on, asks
 * ServiceCalls for the profile, and stores the reply's user and company objects in GlobalCache. A
 * local listener class unwraps the reply's "data" object before handing it on, and errors are only
 * logged.
 */
package com.lorlazo.android.sync.profile;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Response;
import com.lorlazo.android.GlobalCache;
import com.lorlazo.android.api.ServiceCalls;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sync adapter that fetches the current user and company info and stores it in the global cache.
 */
public class ProfileSyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = ProfileSyncAdapter.class.getSimpleName();

    public ProfileSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // This is switched on at every run, so a sync that was triggered once leaves periodic
        // syncing enabled afterwards.
        ProfileSyncService.setSyncPeriodically(true);
        performSync();
    }

    private void performSync() {
        class ResponseListener implements Response.Listener<JSONObject> {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());

                JSONObject data = response.optJSONObject("data");
                // A reply without a "data" object leaves the cache as it was.
                if (data != null) {
                    handleProfileSyncResponse(data);
                }
            }
        }

        ResponseListener listener = new ResponseListener();
        ServiceCalls.getInstance().profileSync(listener,
            new ServiceCalls.ErrorListener() {
            public void onErrorResponse(ServiceCalls.ServiceCallError error) {
                Log.d(TAG, error.toString());
            }
        });
    }

    private void handleProfileSyncResponse(JSONObject jsonObject) {
        try {
            // getJSONObject throws when a key is missing. If userInfo exists but companyInfo does
            // not, userInfo is already stored when the exception is caught.
            GlobalCache.getInstance().setCurrentUserInfo(jsonObject.getJSONObject("userInfo"));
            GlobalCache.getInstance().setCurrentCompanyInfo(jsonObject.getJSONObject("companyInfo"));
        } catch (JSONException e) {
            Log.e(TAG, "Profile sync service call should not be missing the 'Profile' section!");
            e.printStackTrace();
        }
    }
}
