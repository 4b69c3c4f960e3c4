/*
 * Hides the on-screen keyboard of an activity by asking the input method manager to close it for
 * the window of the focused view.
 */
package com.lorlazo.android.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class ViewUtils {
    public static void dismissKeyboard(Activity activity) {
        // Nothing to hide when no view has focus.
        View focused = activity.getCurrentFocus();
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Flags of 0 hide the keyboard even when the user opened it explicitly.
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }
}
