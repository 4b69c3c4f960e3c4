// Stand-in for Google Play services' GoogleApiClient (needs the device's Play services app):
// connect() always succeeds, reporting onConnected(null) to the callbacks on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context mContext;
        private final List<Api> mApis = new ArrayList<>();
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();

        public Builder(Context context) {
            Context app = context.getApplicationContext();
            mContext = app != null ? app : context;
        }

        public Builder addApi(Api api) { mApis.add(api); return this; }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) { mCallbacks.add(callbacks); return this; }

        /**
         * Listeners added here are never called in this stub, whereas the real client reports a
         * failed connection to them.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() { return new GoogleApiClient(this); }
    }

    private final Context mContext;
    private final List<Api> mApis;
    private final List<ConnectionCallbacks> mCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mConnectTask = this::finishConnect;
    private boolean mConnected, mConnecting;

    GoogleApiClient(Builder b) {
        mContext = b.mContext;
        // The added APIs are copied but never checked; the real builder refuses to build when no
        // API was added.
        mApis = new ArrayList<>(b.mApis);
        mCallbacks = new ArrayList<>(b.mCallbacks);
        mFailedListeners = new ArrayList<>(b.mFailedListeners);
    }

    /** The (application) context the client was built with; the location stand-ins use it. */
    public Context getContext() { return mContext; }

    public synchronized void connect() {
        if (mConnected || mConnecting) return;
        mConnecting = true;
        mHandler.post(mConnectTask);
    }

    private void finishConnect() {
        synchronized (this) {
            if (!mConnecting) return;
            mConnecting = false;
            mConnected = true;
        }
        for (ConnectionCallbacks c : new ArrayList<>(mCallbacks)) c.onConnected(null);
    }

    public synchronized void disconnect() {
        mHandler.removeCallbacks(mConnectTask);
        mConnecting = false;
        mConnected = false;
    }

    public synchronized boolean isConnected() { return mConnected; }

    public synchronized boolean isConnecting() { return mConnecting; }
}
