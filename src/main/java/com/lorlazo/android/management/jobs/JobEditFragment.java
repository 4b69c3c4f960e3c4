/*
 * Edits one Job row stored in Realm, either an existing row or one inserted when the screen opens,
 * and writes each edit to the database as it is typed. onCreate opens a Realm instance, and
 * setupJobModel finds or creates the row and marks it locked for editing. onCreateView fills the
 * fields, then attaches watchers that run one transaction per change. Leaving through Back, or
 * through the activity listener set in setToolbarActive, checks the name, unlocks the row, may
 * request a sync and a geocode, closes Realm and pops the fragment. Deleting from the menu records
 * the job's id in GlobalCache, removes the row and requests a sync.
 */
package com.lorlazo.android.management.jobs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lorlazo.android.GlobalCache;
import com.lorlazo.android.nav.MainActivity;
import com.lorlazo.android.nav.TopLevelNavFragment;
import com.lorlazo.android.realm.models.Job;
import com.lorlazo.android.sync.jobs.JobSyncService;
import com.lorlazo.lorlazo_android.R;

import io.realm.Realm;

public class JobEditFragment extends TopLevelNavFragment.ToolbarFragment implements TopLevelNavFragment.OnBackPressListener {

    /**
     * Key for the local Job id in both the arguments and the saved state; for a new job,
     * setupJobModel overwrites it with the id of the inserted row.
     */
    public static final String ARG_LOCAL_JOB_ID = "LocalJobId";

    /**
     * Key for the new-job flag; setupJobModel sets it to false once the row exists, so a recreated
     * fragment loads that row instead of inserting another.
     */
    public static final String ARG_IS_NEW_JOB = "NewJob";

    private static final String TAG = "JobEditFragment";

    /**
     * Opened in onCreate and closed in onBackPress or onDestroy; mJob and every transaction below
     * need it open.
     */
    Realm mRealm;

    /**
     * Managed Realm object, so reads such as isValidAddress see what the watchers wrote; null when
     * the requested id has no row.
     */
    Job mJob;

    private boolean mIsNewJob = true;


    @Nullable
    private EditText mJobNameField;

    private EditText mJobCodeField;
    private EditText mStreetField;
    private EditText mCityField;
    private EditText mStateField;
    private EditText mZipField;
    private EditText mRadiusField;
    private EditText mCountryField;

    private SwitchCompat mRequireGeofenceSwitch;


    /**
     * The framework recreates fragments through this no-argument constructor, so all state must
     * come from the arguments or the saved state.
     */
    public JobEditFragment() {
    }

    //Pass in the local job id, or -1 for a new job
    @NonNull
    public static JobEditFragment newInstance(boolean isNew, int localJobId) {
        JobEditFragment fragment = new JobEditFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_LOCAL_JOB_ID, localJobId);
        // The new-job flag depends only on the id: -1 gives true and any other id gives false.
        args.putBoolean(ARG_IS_NEW_JOB, (localJobId == -1));
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the saved state holds the id and flag that onSaveInstanceState copied
        // from the arguments, which setupJobModel has already updated.
        Bundle args = savedInstanceState == null ? getArguments() : savedInstanceState;

        mRealm = Realm.getDefaultInstance();
        // Runs before onCreateView, so mJob is ready when populateFieldsFromJob reads it.
        setupJobModel(args);
    }

    /** Writes what onCreate reads back: for a new job, the id of the row setupJobModel inserted. */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_LOCAL_JOB_ID, getArguments().getInt(ARG_LOCAL_JOB_ID));
        outState.putBoolean(ARG_IS_NEW_JOB, getArguments().getBoolean(ARG_IS_NEW_JOB));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_job_edit, container, false);

        setHasOptionsMenu(true);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.job));

        setupTextFields(view);
        setupSwitch(view);

        // The fields are filled before the watchers are added, so loading the job does not write
        // the same values back, one transaction per field.
        populateFieldsFromJob(mJob);
        setupTextWatchers();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mJob != null) {
            try {
                // Failures are ignored, for example when onBackPress has already closed the Realm
                // or deleteJob has removed the row.
                mRealm.executeTransaction(realm -> mJob.setLockedForEditing(false));
            } catch (Exception ignore) {
            }
        }

        mRealm.close();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.job_detail, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu item only asks for confirmation; the row is removed later, in deleteJob, from
        // the dialog's positive button.
        if (item.getItemId() == R.id.action_delete) {
            showDeleteAlertDialog();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void setToolbarActive() {
        super.setToolbarActive();

        FragmentActivity activity = getActivity();
        // Points MainActivity's listener at onBackPress, so that event takes the same check, save
        // and leave path as Back.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setUpEventListener(v -> onBackPress());
        }
    }

    /**
     * Consumes Back without leaving the screen while the name is empty, so the field error stays
     * visible.
     */
    @Override
    public boolean onBackPress() {
        hideKeyboard();

        if (!areFieldInputsValid()) {
            return true;
        }

        try {
            mRealm.executeTransaction(realm -> mJob.setLockedForEditing(false));
        } catch (Exception e) {
            Log.d("Error in JobDetail", "Error");
        }

        // The edits are already stored by the watchers; a sync is requested only when the job
        // reports it needs one.
        if (mJob.isShouldSync()) {
            JobSyncService.requestSync();
        }

        // Geocoding needs street, city, state and zip filled and the geofence switch on, and it
        // must run before the Realm is closed, because mJob can't be read after that.
        if (isValidAddress() && mJob.isRequireGeofence()) {
            geocodeIfNecessary();
        }

        if (mRealm != null) {
            mRealm.close();
        }

        TopLevelNavFragment.findTopLevelNavFragment(this).popFragment();
        // Returns true on both paths, whether the fragment stays or is popped.
        return true;
    }

    private void setupJobModel(Bundle arguments) {
        int id = arguments.getInt(ARG_LOCAL_JOB_ID);
        mIsNewJob = arguments.getBoolean(ARG_IS_NEW_JOB);

        if (mIsNewJob) {
            // The bundle is updated before the insert, so saved state and recreation point at this
            // row rather than creating a second one.
            final int nextId = Job.getNextKey(mRealm);
            arguments.putInt(ARG_LOCAL_JOB_ID, nextId);
            arguments.putBoolean(ARG_IS_NEW_JOB, false);

            mRealm.executeTransaction(realm -> {
                // createObject with the key already adds the row; newJob then sets its starting
                // values inside the same transaction.
                mJob = mRealm.createObject(Job.class, nextId);
                mJob.newJob();
                realm.insert(mJob);
            });
        } else {
            mJob = mRealm.where(Job.class)
                    .equalTo("id", id).findFirst();
        }

        // An id with no row leaves mJob null; the fragment is popped, and the mJob null checks
        // below keep setup from using it.
        if (mJob == null) {
            TopLevelNavFragment.findTopLevelNavFragment(this).popFragment();
            return;
        }

        try {
            // The row stays locked while this screen edits it; onBackPress and onDestroy clear the
            // flag.
            mRealm.executeTransaction(realm -> mJob.setLockedForEditing(true));
        } catch (Exception e) {

        }
    }

    private void setupTextFields(View view) {
        mJobNameField = view.findViewById(R.id.job_name);
        mJobCodeField = view.findViewById(R.id.job_code);
        mStreetField = view.findViewById(R.id.street);
        mCityField = view.findViewById(R.id.city);
        mStateField = view.findViewById(R.id.state);
        mZipField = view.findViewById(R.id.zipCode);
        mRadiusField = view.findViewById(R.id.radius);
        mCountryField = view.findViewById(R.id.country);
    }

    private void setupSwitch(View view) {
        mRequireGeofenceSwitch = view.findViewById(R.id.geofence_switch);
        // Each toggle writes the geofence requirement at once. setChecked in populateFieldsFromJob
        // also fires this listener whenever it changes the switch's state.
        mRequireGeofenceSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mRealm.executeTransaction(realm -> {
                mJob.modifyRequireGeofence(isChecked);
            });

        });
    }

    private void populateFieldsFromJob(Job job) {
        // A null job leaves every field as it was inflated.
        if (job == null) return;

        if (mJobNameField != null) {
            mJobNameField.setText(job.getName());
        }
        if (mJobCodeField != null) {
            mJobCodeField.setText(job.getJobCode());
        }
        if (mStreetField != null) {
            mStreetField.setText(job.getStreet());
        }
        if (mCityField != null) {
            mCityField.setText(job.getCity());
        }
        if (mStateField != null) {
            mStateField.setText(job.getState());
        }
        if (mZipField != null) {
            mZipField.setText(job.getZipCode());
        }
        if (mRadiusField != null) {
            mRadiusField.setText(Float.toString(job.getRadius()));
        }
        if (mCountryField != null) {
            mCountryField.setText(job.getCountry());
        }

        mRequireGeofenceSwitch.setChecked(job.isRequireGeofence());
    }

    private void showDeleteAlertDialog() {
        Context context = getContext();

        if (context == null) {
            return;
        }

        // Cancel only closes the dialog and changes nothing.
        new AlertDialog.Builder(context).setMessage(R.string.should_delete_job)
                .setPositiveButton(R.string.delete, (dialog, which) -> deleteJob())
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                }).create().show();
    }

    private void deleteJob() {
        hideKeyboard();

        if (mJob != null) {
            // The id is read and recorded as a string before deleteFromRealm, because the managed
            // object can't be read after it is deleted.
            GlobalCache.getInstance().addDeletedJobId(String.valueOf(mJob.getJobId()));
        }

        if (mJob == null) {
            TopLevelNavFragment.findTopLevelNavFragment(this).popFragment();
            return;
        }

        // The row is removed before the sync request and the pop; the later unlock in onDestroy
        // then fails on the deleted object and is ignored.
        mRealm.executeTransaction(realm -> mJob.deleteFromRealm());

        JobSyncService.requestSync();
        TopLevelNavFragment.findTopLevelNavFragment(JobEditFragment.this).popFragment();
    }

    /**
     * Each watcher runs its own transaction on every text change, so the row tracks the fields as
     * they change and nothing extra is saved on exit. The mJob null checks cover an id that has no
     * row.
     */
    private void setupTextWatchers() {
        if (mJobNameField != null) {
            mJobNameField.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    if (mJob == null) return;
                    mRealm.executeTransaction(realm -> mJob.modifyName(s.toString()));
                }
            });
        }
        if (mJobCodeField != null) {
            mJobCodeField.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    if (mJob == null) return;
                    mRealm.executeTransaction(realm -> mJob.modifyJobCode(s.toString()));
                }
            });
        }
        if (mStreetField != null) {
            mStreetField.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    if (mJob == null) return;
                    mRealm.executeTransaction(realm -> mJob.modifyStreet(s.toString()));
                }
            });
        }
        if (mCityField != null) {
            mCityField.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    if (mJob == null) return;
                    mRealm.executeTransaction(realm -> mJob.modifyCity(s.toString()));
                }
            });
        }
        if (mStateField != null) {
            mStateField.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    if (mJob == null) return;
                    mRealm.executeTransaction(realm -> mJob.modifyState(s.toString()));
                }
            });
        }
        if (mZipField != null) {
            mZipField.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    if (mJob == null) return;
                    mRealm.executeTransaction(realm -> mJob.modifyZip(s.toString()));
                }
            });
        }
        if (mCountryField != null) {
            mCountryField.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    if (mJob == null) return;
                    mRealm.executeTransaction(realm -> mJob.modifyCountry(s.toString()));
                }
            });
        }
        // Float.toString shows a radius of 100 as "100.0", so the text is parsed as a float and
        // cast to long. "12.7" is stored as 12, and empty text, or text with no number yet such
        // as ".", is stored as 0.
        if (mRadiusField != null) {
            mRadiusField.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    if (mJob == null) return;
                    mRealm.executeTransaction(realm -> {
                        try {
                            if (s.toString().length() > 0)
                                mJob.modifyRadius((long) Float.parseFloat(s.toString()));
                            else mJob.modifyRadius(0L);
                        } catch (NumberFormatException e) {
                            // Any other text that is not a number, such as a lone "-", also sets
                            // the radius to 0 rather than keeping the old value.
                            mJob.modifyRadius(0L);
                        }
                    });
                }
            });
        }
    }

    /**
     * A static class holds no reference to the fragment, which may be gone when geocoding reports
     * back; both callbacks only log.
     */
    private static class MyGeocodeListener implements Job.GeocodeListener {

        @Override
        public void onGeocodeSuccess(@NonNull Job job) {
            Log.w(TAG, "Successful geocode");
        }

        @Override
        public void onGeocodeFail(@NonNull Job job, int reason) {
            Log.w(TAG, "Failed to Geocode job in the job Details reason=" + reason);
        }
    }

    private void geocodeIfNecessary() {
        if (mJob == null) return;

        FragmentActivity activity = getActivity();
        // Coordinates of exactly 0,0 are taken to mean the job was never geocoded. Any other pair
        // is left as it is, even if the address has changed. Without an activity there is no
        // context to pass, so nothing runs.
        if (activity != null && mJob.getLatitude() == 0 && mJob.getLongitude() == 0) {
            int jobId = mJob.getId();
            mJob.setCoordinateFromAddress(jobId, activity, new MyGeocodeListener());
        }
    }

    private boolean isValidAddress() {
        // All four of street, city, state and zip must be non-empty; country is not checked.
        return mJob.getStreet().length() > 0 && mJob.getCity().length() > 0
                && mJob.getState().length() > 0 && mJob.getZipCode().length() > 0;
    }

    private boolean areFieldInputsValid() {
        // Only the name is required. An empty name sets the field's error and returns false, and a
        // missing name field counts as valid.
        boolean isValid = true;
        if (mJobNameField != null && mJobNameField.getText().length() == 0) {
            mJobNameField.setError(getString(R.string.job_namee_required));
            isValid = false;
        }

        return isValid;
    }

    private void hideKeyboard() {
        Activity activity = getActivity();
        if (activity == null) return;

        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager == null) return;

        // The decor view's token hides the keyboard whatever view has focus; HIDE_NOT_ALWAYS
        // leaves a keyboard that was shown with SHOW_FORCED.
        inputManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }


    /**
     * No-op TextWatcher, so the watchers above override only afterTextChanged.
     */
    static class SimpleTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
