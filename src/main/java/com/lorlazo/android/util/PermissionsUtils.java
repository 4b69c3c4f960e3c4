/*
 * Wraps runtime permission checks for one Activity. checkAndRequestPermissionsIfNeeded returns
 * true when the permission is already held or the SDK predates runtime permissions. Otherwise it
 * starts a request and returns false, optionally after an explanatory dialog. The grant or denial
 * then arrives at the activity under the request code the caller passed in. The static helpers
 * check a permission without requesting it, or show a simple message dialog.
 */
package com.lorlazo.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.lorlazo.android.Application;
import com.lorlazo.lorlazo_android.R;

import java.util.HashMap;
import java.util.Map;

public class PermissionsUtils {
    public static final int LOCATION_REQUEST = 120;
    public static final int STORAGE_REQUEST = 110;
    public static final int CALANDAR_REQUEST_A = 101;
    public static final int CALANDAR_REQUEST_B = 102;

    private Activity mActivity;
    private Map<String, Integer> requestCodeMap = new HashMap<String, Integer>();

    public PermissionsUtils(Activity activity) {
        mActivity = activity;
    }

    /**
     * rationalestring is a string resource ID; 0 means no rationale, so the request is made
     * directly even when the system suggests explaining it.
     */
    public boolean checkAndRequestPermissionsIfNeeded(final String permissionReq, final int requestCode, int rationalestring) {

        requestCodeMap.put(permissionReq, requestCode);

        String rationale = null;
        if (rationalestring != 0)
            rationale = Application.getInstance().getResources().getString(rationalestring);

        final String finalRationale = rationale;
        // Before Marshmallow, permissions are granted at install time, so the method falls through
        // and returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mActivity, permissionReq) != PackageManager.PERMISSION_GRANTED) {

                // The explanatory dialog appears only when the system says a rationale should be
                // shown and a text was supplied. The request itself is deferred until the user
                // presses OK.
                if (mActivity.shouldShowRequestPermissionRationale(permissionReq) && finalRationale != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setMessage(finalRationale);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(mActivity, new String[]{permissionReq}, requestCode);
                        }
                    });
                    builder.show();
                } else {
                    ActivityCompat.requestPermissions(mActivity, new String[]{permissionReq}, requestCode);
                }
                // False means "not granted yet", not "denied": a request or rationale dialog may
                // still be pending.
                return false;
            }
        }
        return true;
    }

    public static boolean checkIfWeHavePermission(Context context, String permission) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * The positive button has an empty listener, so pressing it only dismisses the dialog.
     */
    public static void ShowDialog(Activity activity, String body, String accept_txt) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(body);
        builder.setPositiveButton(accept_txt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }
}
