/*
 * Builds the settings screen, whose three buttons open the account-info modal, call requestSync on
 * the job, timesheet and profile sync services, or start a feedback email. onCreateView inflates
 * the layout and attaches the click listeners. Each action runs only on a click, after the view
 * exists. The feedback action gathers user details from the global cache and device build data
 * into the message body.
 */
package com.lorlazo.android.settings;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lorlazo.android.Application;
import com.lorlazo.android.GlobalCache;
import com.lorlazo.android.nav.TopLevelNavFragment;
import com.lorlazo.android.sync.jobs.JobSyncService;
import com.lorlazo.android.sync.profile.ProfileSyncService;
import com.lorlazo.android.sync.timesheets.TimesheetSyncService;
import com.lorlazo.android.util.IntentUtils;
import com.lorlazo.lorlazo_android.R;

public class SettingsFragment extends TopLevelNavFragment.ToolbarFragment {

    /**
     * The buttons that users can select
     */
    private Button mAccountInfoBtn;
    private Button mSyncBtn;
    private Button mContactUsBtn;

    @NonNull
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_settings, container, false);

        final Toolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.action_settings));

        mAccountInfoBtn = root.findViewById(R.id.acctInfoButton);
        mAccountInfoBtn.setOnClickListener(v -> openAccountInfo());

        mSyncBtn = root.findViewById(R.id.syncButton);
        mSyncBtn.setOnClickListener(v -> syncAll());

        mContactUsBtn = root.findViewById(R.id.contactUsButton);
        mContactUsBtn.setOnClickListener(v -> emailFeedback());

        return root;
    }

    private void openAccountInfo() {
        // findTopLevelNavFragment locates the enclosing navigation fragment from this one, and the
        // account screen is pushed onto it as a modal instead of replacing this screen.
        final TopLevelNavFragment topLevelNav = TopLevelNavFragment.findTopLevelNavFragment(this);
        topLevelNav.pushModalFragment(AccountInfoFragment.newInstance());
    }

    /**
     * Each call only requests a sync, and nothing here waits for or checks the outcome.
     */
    private void syncAll() {
        JobSyncService.requestSync();
        TimesheetSyncService.requestSync();
        ProfileSyncService.requestSync();
    }

    private void emailFeedback() {
        final GlobalCache globalCache = Application.getGlobalCache();
        final String email = globalCache.getEmail();
        // Each line pairs a label with a value, and Model is followed by the product name in
        // parentheses. The blank lines after Comments leave room for the user's own text.
        final String emailBody = "User: " + globalCache.getFullName() + "\n"
                + "Username: " + email + "\n"
                + "User Role: " + globalCache.getRoleName() + "\n"
                + "Android Version: " + Build.VERSION.RELEASE + "\n"
                + "Kernel Version: " + System.getProperty("os.version") + "\n"
                + "OS API Level: " + Build.VERSION.SDK_INT + "\n"
                + "Manufacturer: " + Build.MANUFACTURER + "\n"
                + "Model: " + Build.MODEL + " (" + Build.PRODUCT + ")\n"
                + "Device: " + Build.DEVICE + "\n"
                + "Comments:\n\n";

        final Intent intent = IntentUtils.emailIntent(
                new String [] {"info@company.example"},
                "Android app feedback",
                emailBody);

        // The activity starts only when checkIntent returns true. The snackbar view and the
        // error_email string are handed to checkIntent along with the intent.
        if (IntentUtils.checkIntent(intent, getSnackbarView(), R.string.error_email)) {
            startActivity(intent);
        }
    }

    @Nullable
    @Override
    public View getSnackbarView() {
        // Looks up the coordinator inside this fragment's own view, so it depends on onCreateView
        // having already returned a view.
        return getView().findViewById(R.id.main_content_coordinator);
    }
}
