/*
 * Builds implicit intents for email, SMS, dialing and map navigation, and checks whether any
 * installed activity can handle an intent. The short checkIntent asks the application's
 * PackageManager. The longer overloads call it and, when nothing resolves, show a long Snackbar on
 * the given view, with an optional action button, before returning false.
 */
package com.lorlazo.android.util;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.lorlazo.android.Application;

public class IntentUtils {
    public static Intent emailIntent(@Nullable String[] recipients, @Nullable String subject, @Nullable String message) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a bare mailto: URI limits resolution to email apps; recipients,
        // subject and body go in as extras, each only when non-null.
        intent.setData(Uri.parse("mailto:"));
        if (recipients != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        }
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (message != null) {
            intent.putExtra(Intent.EXTRA_TEXT, message);
        }
        return intent;
    }

    public static Intent smsIntent(String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("smsto:" + phoneNumber));
        return intent;
    }

    public static Intent dialIntent(String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        return intent;
    }

    public static Intent navigationIntent(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + uri));
        // Pinning the package means the intent resolves only if that maps app is installed, so
        // checkIntent returns false otherwise.
        intent.setPackage("com.google.android.apps.maps");
        return intent;
    }

    public static boolean checkIntent(Intent intent, View alternativeLayout, int alertMessage) {
        // Passing 0 as the action text makes the Snackbar appear without an action button.
        return checkIntent(intent, alternativeLayout, alertMessage, 0, null);
    }

    public static boolean checkIntent(Intent intent) {
        return intent.resolveActivity(Application.getInstance().getPackageManager()) != null;
    }

    public static boolean checkIntent(Intent intent, View alternativeLayout, int alertMessage, int alertActionText, @Nullable View.OnClickListener onClickListener) {
        if (!checkIntent(intent)) {
            Snackbar snackbarAlert = Snackbar.make(alternativeLayout, alertMessage, Snackbar.LENGTH_LONG);
            // Resource IDs are positive, so 0 or less is the "no action" sentinel.
            if (alertActionText > 0) snackbarAlert.setAction(alertActionText, onClickListener);
            snackbarAlert.show();
            return false;
        } else {
            return true;
        }
    }
}
