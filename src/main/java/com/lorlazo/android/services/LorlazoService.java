/*
 * Declares three service operations, login with email and password, job fetching and profile sync,
 * none returning a value.
 */
package com.lorlazo.android.services;

import java.util.Map;

public interface LorlazoService {
    void login(
            final String email,
            final String password);

    void getJobs();

    /**
     * Sync user profile data
     */
    void syncUserInfo(
            final Map<String, String> userInfo);
}
