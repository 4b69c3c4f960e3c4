/*
 * Wraps the app's HTTP calls to the backend using a single shared Volley queue, sending JSON
 * bodies and adding a Bearer token read from shared preferences. The public methods build the
 * request body and hand off to postServiceCall or getServiceCall. Those funnel into
 * makeServiceCall, which builds one JsonObjectRequest. On the main thread the request runs
 * asynchronously and results come back through Volley's listeners. On a background thread it
 * blocks on a RequestFuture and calls the listeners before returning. A missing token or an HTTP
 * 401 raises AuthenticationFailedEvent on the EventBus, and the missing-token case also stops
 * periodic syncs.
 */
package com.lorlazo.android.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.lorlazo.android.Application;
import com.lorlazo.android.GlobalCache;
import com.lorlazo.android.auth.AuthenticationService;
import com.lorlazo.android.events.EventBus;
import com.lorlazo.android.events.OneWayEvents;
import com.lorlazo.android.realm.models.Job;
import com.lorlazo.android.realm.models.TimeCard;
import com.lorlazo.android.sync.jobs.JobSyncService;
import com.lorlazo.android.sync.timesheets.TimesheetSyncService;
import com.lorlazo.android.util.JsonHelper;

import io.realm.RealmResults;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers reach the one shared instance through getInstance, so every call goes through the same
 * lazily created RequestQueue.
 */
public class ServiceCalls {

    private static final String TAG = ServiceCalls.class.getSimpleName();
    private static final boolean LOGGING_ENABLED = false;
    private static final boolean CONCISE_LOGGING = true;

    /**
     * The backend's base URL. The system property lorlazo.api.url, read once, points it elsewhere
     * (e.g. at the stand-in server on this machine); it must end in a slash.
     */
    public static final String URL = System.getProperty("lorlazo.api.url", "https://app.worktime.example/");

    private RequestQueue mRequestQueue;
    private DownloadManager mDownloadManager;

    /**
     * Delegates to Application, which owns the instance; this class never constructs itself.
     */
    public static final ServiceCalls getInstance() {
        return Application.getServiceCalls();
    }

    private DownloadManager getDownloadManager() {
        if (mDownloadManager == null) {
            mDownloadManager = (DownloadManager) Application.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
        }
        return mDownloadManager;
    }

    public interface ErrorListener {
        void onErrorResponse(ServiceCallError error);
    }

    /**
     * An inner, non-static class, so it can only be created through a ServiceCalls instance. Only
     * the three-argument constructor sets a real status and errorCode; every other constructor
     * leaves them at 0 and null.
     */
    public class ServiceCallError extends Exception {

        /**
         * HTTP status of a server-reported error, or 0 when the failure came from a local
         * exception or message.
         */
        final int status;
        final String errorCode;

        public ServiceCallError() {
            this.status = 0;
            this.errorCode = null;
        }

        ServiceCallError(String detailMessage) {
            super(detailMessage);
            this.status = 0;
            this.errorCode = null;
        }

        ServiceCallError(int status, String errorCode, String detailMessage) {
            super(detailMessage);
            this.status = status;
            this.errorCode = errorCode;
        }

        public ServiceCallError(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
            this.status = 0;
            this.errorCode = null;
        }

        public ServiceCallError(Throwable throwable) {
            super(throwable);
            this.status = 0;
            this.errorCode = null;
        }
    }

    //region AUTHENTICATION METHODS
    public void login(@NonNull String username, @NonNull String password, @NonNull final Listener<JSONObject> responseListener, @NonNull final ErrorListener errorListener) {
        // Builds the body {"email": ..., "password": ...}; no Authorization header is sent because
        // the call is made with requireToken false.
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("email", username);
            requestBody.put("password", password);

            // This overload goes straight to the eight-argument postServiceCall, skipping the
            // AccountManager token lookup, so login works before any token exists.
            postObjectServiceCall("api/login", requestBody, responseListener, errorListener, false);
        } catch (JSONException e) {
            // Only reachable if JSONObject.put rejects a value; the failure is reported through
            // errorListener instead of being thrown.
            handleJSONException(e, errorListener);
        }
    }

    public void logout(@NonNull final Listener<JSONObject> responseListener, @NonNull final ErrorListener errorListener) {
        // Requires a stored token; if none is saved, makeServiceCall reports "Token required" and
        // stops periodic syncs instead of sending the request.
        postServiceCall("api/logout", null, JSONObject.class, responseListener, errorListener, null, null, true);
    }

    public void syncJobs(@Nullable RealmResults<Job> createdJobs,
                         @Nullable RealmResults<Job> updatedJobs,
                         @Nullable Set<Integer> deletedJobIds,
                         @NonNull final Listener<JSONObject> responseListener,
                         @NonNull final ErrorListener errorListener) {
        // Produces {"data":{"jobs":{"created":[...],"updated":[...],"deleted":[...]}},"meta":{}}.
        // All three arrays are always present, empty when the input is null or empty.
        try {
            // -- POST DATA --------------------
            // meta{}
            JSONObject meta = new JSONObject();
            // jobs{}
            JSONObject jobs = new JSONObject();
            //  jobs.created[]
            if (createdJobs != null && !createdJobs.isEmpty()) {
                JSONArray created = new JSONArray();
                for (Job job : createdJobs) {
                    // Jobs failing isValidJob are left out. For example, two created jobs with one
                    // invalid send a one-element created array, and if all are invalid the array
                    // is empty but still present.
                    if (job.isValidJob())
                        created.put(job.toJson());
                }
                jobs.put("created", created);
            } else
                jobs.put("created", new JSONArray());

            //  jobs.updated[]
            if (updatedJobs != null && !updatedJobs.isEmpty()) {
                JSONArray updated = new JSONArray();
                for (Job job : updatedJobs) {
                    if (job.isValidJob())
                        updated.put(job.toJson());
                }
                jobs.put("updated", updated);
            } else
                jobs.put("updated", new JSONArray());

            //  jobs.deleted[]
            if (deletedJobIds != null && !deletedJobIds.isEmpty()) {
                // The id set is copied into a JSON array of numbers, in the set's iteration order.
                jobs.put("deleted", new JSONArray(deletedJobIds));
            } else
                jobs.put("deleted", new JSONArray());

            JSONObject data = new JSONObject();
            data.put("jobs", jobs);

            JSONObject postData = new JSONObject();
            postData.put("data", data);
            postData.put("meta", meta);
            // Logs the whole request body at debug level before sending.
            Log.d(TAG, postData.toString());

            // Uses the eight-argument post directly, so the token comes only from shared
            // preferences, with no AccountManager refresh first.
            postServiceCall("api/syncJobs", postData, JSONObject.class, responseListener, errorListener, null, null, true);
        } catch (JSONException e) {
            handleJSONException(e, errorListener);
        }
    }

    public void syncTimesheets(@Nullable Date modifiedSince,
                               @Nullable RealmResults<TimeCard> createdTimesheets,
                               @Nullable RealmResults<TimeCard> updatedTimesheets,
                               @Nullable Set<Integer> timesheetsIdsToDelete,
                               @NonNull final Listener<JSONObject> responseListener,
                               @NonNull final ErrorListener errorListener) {
        // Same data/meta envelope as syncJobs, but under the key "timeSheets", and meta carries
        // modifiedSince.
        try {
            // -- POST DATA --------------------
            // meta{}
            JSONObject meta = new JSONObject();
            // Sends epoch milliseconds. Passing null to org.json's put removes the key, so a null
            // date leaves meta as {} rather than holding a JSON null.
            meta.put("modifiedSince", modifiedSince != null ? modifiedSince.getTime() : null);
            // timesheets{}
            JSONObject timesheets = new JSONObject();
            //  timesheets.created[]
            if (createdTimesheets != null && !createdTimesheets.isEmpty()) {
                JSONArray created = new JSONArray();
                for (TimeCard timeCard : createdTimesheets) {
                    // Unlike syncJobs, time cards are not filtered before serialising; each one in
                    // the results is sent.
                    created.put(timeCard.toJson());
                }
                timesheets.put("created", created);
            } else
                timesheets.put("created", new JSONArray());
            // Updated time cards follow the same rule as created ones: an empty array when there
            // are none.
            if (updatedTimesheets != null && !updatedTimesheets.isEmpty()) {
                JSONArray updated = new JSONArray();
                for (TimeCard timeCard : updatedTimesheets) {
                    updated.put(timeCard.toJson());
                }
                timesheets.put("updated", updated);
            } else
                timesheets.put("updated", new JSONArray());
            //  timesheets.deleted[]
            if (timesheetsIdsToDelete != null && !timesheetsIdsToDelete.isEmpty()) {
                // When there is nothing to delete, the "deleted" key is left out entirely instead
                // of being sent as an empty array.
                timesheets.put("deleted", new JSONArray(timesheetsIdsToDelete));
            }

            JSONObject data = new JSONObject();
            data.put("timeSheets", timesheets);

            JSONObject postData = new JSONObject();
            postData.put("data", data);
            postData.put("meta", meta);
            Log.d(TAG, postData.toString());

            postServiceCall("api/mobileSyncTimeSheets", postData, JSONObject.class, responseListener, errorListener, null, null, true);
        } catch (JSONException e) {
            handleJSONException(e, errorListener);
        }
    }

    /**
     * Starts an asynchronous AccountManager token request for the app's account and fails fast
     * with AuthenticatorException when no account is registered. It does not block, so it can be
     * called from the main thread.
     */
    @SuppressWarnings("ConstantConditions")
    private void getRequestToken(@NonNull final AccountManagerCallback<Bundle> accountManagerFutureCallback) throws AuthenticatorException {
        AccountManager accountManager = AccountManager.get(Application.getInstance());
        Account account = Application.getAccount();

        if (account == null)
            throw new AuthenticatorException("No account found");

        // The callback gets no Handler, so AccountManager runs it on the main thread.
        // notifyAuthFailure true lets the system post a notification if the user must
        // re-authenticate.
        accountManager.getAuthToken(account, AuthenticationService.TOKEN_TYPE, null, true, accountManagerFutureCallback, null);
    }
    //endregion

    public void profileSync(@NonNull final Listener<JSONObject> responseListener, @NonNull final ErrorListener errorListener) {
        // Despite fetching data, this is sent as a POST with no body.
        postServiceCall("api/profileDetails", null, JSONObject.class, responseListener, errorListener, null, null, true);
    }

    public void getWhosWorking(@NonNull final Listener<JSONObject> responseListener, @NonNull final ErrorListener errorListener) {
        // The only GET in the public API; it needs a stored token like the other authenticated
        // calls.
        getServiceCall("api/whoIsWorking", null, JSONObject.class, responseListener, errorListener, null, null, true);
    }

    public void userProfile(@NonNull String userId,
                            @NonNull final Listener<JSONObject> responseListener,
                            @NonNull final ErrorListener errorListener) {

    }

    //region HELPER METHODS
    private void handleJSONException(@NonNull JSONException e, @NonNull final ErrorListener errorListener) {
        e.printStackTrace();
        errorListener.onErrorResponse(new ServiceCallError(e));
    }

    /**
     * Synchronized because main-thread and background-thread callers can race to create the queue
     * on first use; after that the same queue is returned.
     */
    private synchronized RequestQueue getRequestQueue() {
        if (mRequestQueue == null)
            mRequestQueue = Volley.newRequestQueue(Application.getInstance());
        return mRequestQueue;
    }

    private <T> void addToRequestQueue(@NonNull Request<T> request, @Nullable Object tag) {
        // set the default tag if tag is null
        request.setTag(tag == null ? Application.getInstance() : tag);
        getRequestQueue().add(request);
    }


    //region POST/GET SERVICE CALLS
    private void postObjectServiceCall(@NonNull String path, @NonNull final JSONObject postData, @NonNull Listener<JSONObject> listener, @NonNull ErrorListener errorListener) {
        postServiceCall(path, postData, JSONObject.class, listener, errorListener, null, Request.Priority.NORMAL);
    }

    private void postObjectServiceCall(@NonNull String path, @NonNull Listener<JSONObject> listener, @NonNull ErrorListener errorListener, Request.Priority priority, String tag) {
        postServiceCall(path, null, JSONObject.class, listener, errorListener, null, priority, true);
    }

    private void postObjectServiceCall(@NonNull String path, @NonNull final JSONObject postData, @NonNull Listener<JSONObject> listener, @NonNull ErrorListener errorListener, boolean requireToken) {
        postServiceCall(path, postData, JSONObject.class, listener, errorListener, null, Request.Priority.NORMAL, requireToken);
    }

    private void postArrayServiceCall(@NonNull String path, @NonNull final JSONObject postData, @NonNull Listener<JSONArray> listener, @NonNull ErrorListener errorListener) {
        postServiceCall(path, postData, JSONArray.class, listener, errorListener, null, Request.Priority.NORMAL);
    }

    /**
     * Makes sure an auth token exists before posting. It uses the asynchronous AccountManager path
     * on the main thread and the blocking path elsewhere, because blockingGetAuthToken must not
     * run on the main thread.
     */
    private <T> void postServiceCall(@NonNull final String path, @Nullable final JSONObject postData, @NonNull final Class<T> responseType, @NonNull final Listener<T> responseListener, @NonNull final ErrorListener errorListener, @Nullable final Object tag, @Nullable final Request.Priority priority) {
        // Check whether we're running on the main thread or not. We need to do this since requesting
        // a token blocks the thread. This will prevent ANR's

        //If on main thread use async
        if (Looper.myLooper() == Looper.getMainLooper())
            try {
                getRequestToken(new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {

                        try {
                            // throws if the token request failed
                            future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                            // future.getResult throws if the token request failed, so the post
                            // only goes ahead after a successful lookup. The token itself is then
                            // read again from shared preferences by the eight-argument overload.
                            postServiceCall(path, postData, responseType, responseListener, errorListener, tag, priority, true);
                        } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                            Log.e(TAG, "postServiceCall() " + e.toString());
                            // Cancellation, I/O and authenticator failures all reach the caller as
                            // a ServiceCallError that wraps the cause.
                            errorListener.onErrorResponse(new ServiceCallError(e));
                        }

                    }
                });
            } catch (AuthenticatorException e) {
                Log.e(TAG, e.toString());
                errorListener.onErrorResponse(new ServiceCallError(e));
            }
        else {
            try {
                // The returned token is not used here. What matters is whether a token is stored
                // under GlobalCache.TOKEN afterwards, which the next line checks.
                blockingGetRequestToken();
                String lastSavedToken = Application.getSharedPreferences().getString(GlobalCache.TOKEN,null);
                // A missing stored token after a successful lookup is reported as
                // deauthentication, and nothing is sent.
                if(lastSavedToken != null) {
                    postServiceCall(path, postData, responseType, responseListener, errorListener, tag, priority, true);
                } else {
                    errorListener.onErrorResponse(new ServiceCallError("User has been deauthenticated"));
                }
            } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                Log.e(TAG, "postServiceCall() (blockingGetRequestToken()) " + e.toString());
                errorListener.onErrorResponse(new ServiceCallError(e));
            }
        }

    }

    /**
     * GET counterpart of the seven-argument postServiceCall with the same thread split. In the
     * main-thread callback the future is not inspected, so a failed lookup shows up only when
     * makeServiceCall finds no stored token.
     */
    private <T> void getServiceCall(@NonNull final String path, @Nullable final JSONObject postData, @NonNull final Class<T> responseType, @NonNull final Listener<T> responseListener, @NonNull final ErrorListener errorListener, @Nullable final Object tag, @Nullable final Request.Priority priority) {
        // Check whether we're running on the main thread or not. We need to do this since requesting
        // a token blocks the thread. This will prevent ANR's

        //If on main thread use async
        if (Looper.myLooper() == Looper.getMainLooper())
            try {
                getRequestToken(new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        getServiceCall(path, postData, responseType, responseListener, errorListener, tag, priority, true);
                    }
                });
            } catch (AuthenticatorException e) {
                Log.e(TAG, e.toString());
                errorListener.onErrorResponse(new ServiceCallError(e));
            }
        else {
            try {
                blockingGetRequestToken();
                String lastSavedToken = Application.getSharedPreferences().getString(GlobalCache.TOKEN,null);
                if(lastSavedToken != null) {
                    // Continues on this background thread, so makeServiceCall will block here
                    // until the response or error arrives.
                    getServiceCall(path, postData, responseType, responseListener, errorListener, tag, priority, true);
                } else {
                    errorListener.onErrorResponse(new ServiceCallError("User has been deauthenticated"));
                }
            } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                Log.e(TAG, "getServiceCall() (blockingGetRequestToken()) " + e.toString());
                errorListener.onErrorResponse(new ServiceCallError(e));
            }
        }

    }

    /**
     * The postData argument is not forwarded; GET requests are always built with a null body.
     */
    private <T> void getServiceCall(@NonNull final String path, @Nullable final JSONObject postData, @NonNull final Class<T> responseType, @NonNull final Listener<T> responseListener, @NonNull final ErrorListener errorListener, @Nullable final Object tag, @Nullable final Request.Priority priority, final boolean requireToken) {
        String token = null;
        // With requireToken false the token stays null, so no Authorization header is added and
        // the missing-token check in makeServiceCall is skipped.
        if (requireToken)
            token = Application.getSharedPreferences().getString(GlobalCache.TOKEN, null);

        makeServiceCall(Request.Method.GET, path, null, responseType, responseListener, errorListener, tag, priority, token, requireToken);
    }

    /**
     * Reads the token at call time, so a token cleared by an earlier 401 makes this call fail in
     * makeServiceCall rather than go out without auth.
     */
    private <T> void postServiceCall(@NonNull final String path, @Nullable final JSONObject postData, @NonNull final Class<T> responseType, @NonNull final Listener<T> responseListener, @NonNull final ErrorListener errorListener, @Nullable final Object tag, @Nullable final Request.Priority priority, final boolean requireToken) {
        String token = null;
        if (requireToken)
            token = Application.getSharedPreferences().getString(GlobalCache.TOKEN, null);

        makeServiceCall(Request.Method.POST, path, postData, responseType, responseListener, errorListener, tag, priority, token, requireToken);
    }

    /**
     * Builds and queues one Volley JsonObjectRequest. It either returns at once, with listeners
     * firing later on the main thread, or blocks until done, depending on whether it runs on the
     * main thread.
     */
    private <T> void makeServiceCall(@NonNull final int method,
                                     @NonNull final String path,
                                     @Nullable final JSONObject postData,
                                     @NonNull final Class<T> responseType,
                                     @NonNull final Listener<T> responseListener,
                                     @NonNull final ErrorListener errorListener,
                                     @Nullable final Object tag,
                                     @Nullable final Request.Priority priority,
                                     @Nullable final String token,
                                     final boolean requireToken) {
        //Make sure we are expecting either JSONObject or JSONArray class
        if (responseType != JSONObject.class && responseType != JSONArray.class) {
            // Checked first so a bad responseType fails loudly before any side effects such as
            // auth events or queueing.
            throw new IllegalArgumentException("responseType must be either JSONObject or JSONArray");
        }

        //Token is expected, but it is null, token either hasn't been saved or user has been revoked
        if (token == null && requireToken) {
            // The event goes out before the error callback, so subscribers react to lost
            // authentication even if the caller ignores the error. cancelAllSyncs turns off
            // periodic job and timesheet sync so they don't keep failing.
            EventBus.getInstance().post(new OneWayEvents.AuthenticationFailedEvent());
            cancelAllSyncs();
            errorListener.onErrorResponse(new ServiceCallError("Token required"));
            return;
        }

        Response.Listener<JSONObject> jsonObjectRequestListener = null;
        Response.ErrorListener jsonObjectErrorListener = null;
        RequestFuture<JSONObject> future = null;

        //This is a blocking call, we are on a background thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The future acts as both the success and the error listener, and Volley completes it
            // from its delivery thread while this thread waits on it below.
            future = RequestFuture.newFuture();
            jsonObjectRequestListener = future;
            jsonObjectErrorListener = future;
        }
        //If we are not a background thread
        else {
            // Main-thread path: Volley delivers these callbacks on the main thread later, and
            // makeServiceCall returns as soon as the request is queued.
            jsonObjectRequestListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(final JSONObject response) {
                    handleJsonObjectRequestResponse(response, path, postData, responseType, responseListener, errorListener, tag, priority, token, requireToken);
                }
            };
            jsonObjectErrorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    handleRequestError(error, errorListener);
                }
            };
        }

        final String fullUrl = URL + path;

        final JsonObjectRequest request = new JsonObjectRequest(method, fullUrl, postData, jsonObjectRequestListener, jsonObjectErrorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Starts from Volley's default headers and overlays ours, so an Authorization
                // value from getHeaders replaces any default with the same name.
                Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
                headers.putAll(ServiceCalls.this.getHeaders(token));
                return headers;
            }

            @Override
            public Priority getPriority() {
                // A null priority falls back to Volley's default for the request.
                return priority != null ? priority : super.getPriority();
            }
        };

        // One 60-second attempt with no retries, so a POST that times out is not sent a second
        // time by Volley.
        request.setRetryPolicy(new RetryPolicy());

        // The request is queued before the blocking wait below; reversing the order would leave
        // the future waiting for a response that never comes.
        addToRequestQueue(request, tag);

        //This is a blocking call, we are on a background thread
        if (future != null) {
            // Records whether an interrupt was swallowed so it can be restored in finally once the
            // wait is over.
            boolean interrupted = false;
            JSONObject response = null;
            try {
                // An interrupt does not abandon the request. The loop waits again until a response
                // arrives or get throws ExecutionException or TimeoutException.
                while (response == null) {
                    try {
                        // Bounded by 60000 units of TimeUnit.SECONDS; when the bound is reached,
                        // TimeoutException goes to errorListener.
                        response = future.get(60000, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Don't re-interrupt yet, try again
                        interrupted = true;
                    }
                }
                // Background path: the caller's listeners run here on the calling thread before
                // makeServiceCall returns.
                handleJsonObjectRequestResponse(response, path, postData, responseType, responseListener, errorListener, tag, priority, token, requireToken);
            } catch (ExecutionException e) {
                // Volley completes the future with the VolleyError, which get wraps in
                // ExecutionException. Unwrapping it lets 401 handling apply in the blocking path
                // as well.
                Throwable cause = e.getCause();
                if (cause instanceof VolleyError) {
                    handleRequestError((VolleyError) cause, errorListener);
                } else {
                    errorListener.onErrorResponse(new ServiceCallError(e));
                }
            } catch (TimeoutException e) {
                errorListener.onErrorResponse(new ServiceCallError(e));
            } finally {
                if (interrupted) {
                    // Restores the thread's interrupt status after the call finishes, so code
                    // further up still sees it.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Blocks until AccountManager yields a token, which can mean waiting on the authenticator. The
     * main-thread check turns an accidental main-thread call into an immediate exception instead
     * of a freeze.
     */
    @Nullable
    private String blockingGetRequestToken() throws OperationCanceledException, IOException, AuthenticatorException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new UnsupportedOperationException("This method blocks the calling thread, do not call from main!");
        }

        AccountManager accountManager = AccountManager.get(Application.getInstance());
        Account account = Application.getAccount();

        if (account == null)
            throw new AuthenticatorException("No account found");

        // notifyAuthFailure true: if the account needs credentials, the system posts a
        // notification and the call fails rather than showing UI here.
        return accountManager.blockingGetAuthToken(account, AuthenticationService.TOKEN_TYPE, true);
    }

    @NonNull
    private Map<String, String> getHeaders(@Nullable final String token) {
        Map<String, String> headers = new HashMap<>();

        if (token != null)
            headers.put("Authorization", "Bearer " + token);

        return headers;
    }

    /**
     * Stops periodic scheduling for both sync services; it is called when a request needs a token
     * and none is stored.
     */
    private void cancelAllSyncs() {
        JobSyncService.setSyncPeriodically(false);
        TimesheetSyncService.setSyncPeriodically(false);
    }

    /**
     * Checks that the parsed response's class matches the caller's requested type exactly, then
     * passes it on; a mismatch or null becomes a ServiceCallError that names both class names.
     */
    @SuppressWarnings("unchecked")
    private <T> void handleJsonObjectRequestResponse(@NonNull final JSONObject response, @NonNull final String path, @Nullable final JSONObject postData, @NonNull final Class<T> responseType, @NonNull final Listener<T> responseListener, @NonNull final ErrorListener errorListener, @Nullable final Object tag, @Nullable final Request.Priority priority, @Nullable final String token, final boolean requireToken) {
        //Oh no, our response class type is not what we were expecting
        if (response == null || response.getClass() != responseType) {
            errorListener.onErrorResponse(new ServiceCallError("Unexpected result type, expecting " + responseType.getSimpleName() + " and received " + (response != null ? response.getClass().getSimpleName() : null)));
            return;
        }
        // The cast matches the check above, since getClass equalled responseType.
        responseListener.onResponse((T) response);
    }

    /**
     * Handle a response error
     *
     * @param status        Http status code
     * @param token         The Auth token
     * @param response      The response body
     * @param errorListener The callback
     * @return true if the token has expired, false otherwise.
     * @throws JSONException
     */
    private boolean handleResponseError(final int status, @Nullable final String token, @NonNull final JSONObject response, @Nullable final ErrorListener errorListener) throws JSONException {
        String errorCode = JsonHelper.optString(response, "errCode");
        String errorMessage = JsonHelper.optString(response, "errMsg");
        if (TextUtils.equals(errorCode, "tokenExpired")) {
            // invalidate the token
            AuthenticationService.invalidateToken(token);
            return true;
        } else if (TextUtils.equals(errorCode, "invalidToken")) {
            // remove the token
            AuthenticationService.removeToken();
        } else if (errorListener != null) {
            errorListener.onErrorResponse(new ServiceCallError(status, errorCode, errorMessage));
        }
        return false;
    }

    /**
     * Handle a request error
     *
     * @param error         The error information
     * @param errorListener The callback
     */
    private void handleRequestError(@NonNull final VolleyError error, @NonNull final ErrorListener errorListener) {
        // Only an HTTP 401 clears credentials. Failures with no networkResponse, such as a timeout
        // or no connection, skip this branch and are only reported.
        if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
            // Putting null in SharedPreferences removes the key, so every later token-requiring
            // call fails at the "Token required" check until a new token is saved.
            Application.getSharedPreferences().edit().putString(GlobalCache.TOKEN,null).apply();
            // Subscribers learn of the failed authentication before the caller's error callback
            // runs; the caller still receives the original VolleyError wrapped in a
            // ServiceCallError.
            EventBus.getInstance().post(new OneWayEvents.AuthenticationFailedEvent());
            errorListener.onErrorResponse(new ServiceCallError(error));
        } else {
            errorListener.onErrorResponse(new ServiceCallError(error));
        }
    }
    //endregion

    private class RetryPolicy extends DefaultRetryPolicy {
        /**
         * 60 seconds per attempt; with MAX_RETRIES 0 the backoff multiplier is never applied.
         */
        static final int TIMEOUT_MS = 60 * 1000;
        static final int MAX_RETRIES = 0;
        static final float BACKOFF_MULT = 1f;

        RetryPolicy() {
            super(TIMEOUT_MS, MAX_RETRIES, BACKOFF_MULT);
        }
    }

    //endregion
}
