package com.lorlazo.android.util;

import android.text.TextUtils;
import android.util.Patterns;

public class TextUtilities {
    public static boolean isValidEmail(CharSequence text) {
        // Empty or null text is never a valid address.
        return !TextUtils.isEmpty(text) && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }
}
