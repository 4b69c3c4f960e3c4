/*
 * Runs the time clock screen. One button clocks in or out: it writes a TimeCard to Realm and
 * mirrors the clocked-in flag and current card id into GlobalCache, which onCreateView reads back
 * to restore the button and chronometer. The job and notes buttons push modal fragments whose
 * results come back through jobSelected and notesEntered. Each clock action then asks the location
 * manager for a single fix, stores it on the card's in or out fields, may check a job geofence,
 * and starts a timesheet sync. Event-bus events can make another card current or force the
 * clocked-out state.
 */
package com.lorlazo.android.timetracking;

import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.lorlazo.android.Application;
import com.lorlazo.android.GlobalCache;
import com.lorlazo.android.events.EventBus;
import com.lorlazo.android.events.SyncEvents;
import com.lorlazo.android.locationmanager.LocationManager;
import com.lorlazo.android.nav.TopLevelNavFragment;
import com.lorlazo.android.realm.models.Job;
import com.lorlazo.android.realm.models.TimeCard;
import com.lorlazo.android.timetracking.timecard.JobSelectionFragment;
import com.lorlazo.android.timetracking.timecard.NotesFragment;
import com.lorlazo.lorlazo_android.R;

import io.realm.Realm;

import java.util.Date;
import java.util.UUID;

import javax.inject.Inject;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TimeCardFragment extends Fragment implements LocationManager.OnLocationAddressUpdatedListener, JobSelectionFragment.JobSelectionListener, NotesFragment.NotesFragmentListener {
    static final String TAG = "TimeCardFragment";

    @Inject
    LocationManager mLocationManager;

    private Chronometer mChronometer;
    private long mStartTime;
    private Button mClockInOutButton;
    private Button mJobButton;
    private Button mNotesButton;
    SVProgressHUD mSVProgressHUD;
    private String mCurrentTimesheetId;
    private Handler mHandler = new Handler();
    /**
     * Id of the chosen job, where 0 means none. captureLocation resets it to 0 after every
     * location result or failure.
     */
    Integer mSelectedJobId = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getInstance().register(this);
        mLocationManager = Application.getLocationManager();
        mStartTime = System.currentTimeMillis();
    }

    @Override
    public void onDestroy() {
        // Undoes both registrations: the address listener added by clock presses and the event-bus
        // subscription made in onCreate.
        mLocationManager.removeLocationAddressListener(this);
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_time_card, container, false);

        mChronometer = rootView.findViewById(R.id.timeClockView);
        // Must be read before setupCurrentState, which looks up the card by this id.
        mCurrentTimesheetId = GlobalCache.getInstance().getLastTimeSheetId();

        setupJobButton(rootView);
        setupNotesButton(rootView);
        // The button setups must run before setupCurrentState, because its clockIn and clockOut
        // calls write to mClockInOutButton and mJobButton.
        setupClockInButton(rootView);
        setupCurrentState();
        // A job list or notes modal restored over this screen after a recreation lost its
        // listener, the old instance of this fragment, so this instance takes its place.
        Fragment modal = TopLevelNavFragment.findTopLevelNavFragment(this).getTopFragment();
        if (modal instanceof JobSelectionFragment) ((JobSelectionFragment) modal).setListener(this);
        if (modal instanceof NotesFragment) ((NotesFragment) modal).mListener = this;


        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if ( !ft.isEmpty() ) {
            ft.commit();
        }

        return rootView;
    }

    private TimeCard fetchCurrentTimeCard() {
        Realm realm = Realm.getDefaultInstance();
        TimeCard timeCard = realm.where(TimeCard.class).equalTo("id", mCurrentTimesheetId).findFirst();

        if ( realm != null ) {
            realm.close();
        }

        return timeCard;
    }

    private void setupJobButton(View rootView) {
        mJobButton = rootView.findViewById(R.id.jobSelectionButton);
        // With no job (0) the button keeps the layout's own text.
        if ( mSelectedJobId != 0 ) {
            mJobButton.setText(Job.getJobName(mSelectedJobId));
        }
        mJobButton.setOnClickListener( clickedView -> {
            showJobsDialog();
        });
    }

    private void showJobsDialog() {
        TopLevelNavFragment parent = TopLevelNavFragment.findTopLevelNavFragment(this);
        // Passing this makes the modal report its choice back through jobSelected.
        parent.pushModalFragment(JobSelectionFragment.newInstance(this));
    }

    private void setupNotesButton(View rootView) {
        mNotesButton = rootView.findViewById(R.id.notesButton);
        mNotesButton.setOnClickListener( clickedView -> {
            showNotesDialog();
        });
    }

    private void showNotesDialog() {
        Realm realm = Realm.getDefaultInstance();
        TimeCard tc = realm.where(TimeCard.class).equalTo("id", mCurrentTimesheetId).findFirst();
        if ( tc != null ) {
            TopLevelNavFragment parent = TopLevelNavFragment.findTopLevelNavFragment(this);
            // The notes are read while the Realm is still open. The edited text returns through
            // notesEntered.
            parent.pushModalFragment(NotesFragment.newInstance(this, tc.getNotes(), true));
        } else {
            // No card exists under the current id, so there is nothing to attach notes to.
            Toast.makeText(getContext(), R.string.clock_in_for_notes, Toast.LENGTH_SHORT).show();
        }

        if ( realm != null ) {
            realm.close();
        }
    }

    private void setupClockInButton(View rootView) {
        mClockInOutButton = rootView.findViewById(R.id.clockInButton);
        mClockInOutButton.setOnClickListener( clickedView -> {
            clockInOutPressed();
            // Each press registers this fragment again for address updates, which are only logged.
            // onDestroy removes it.
            mLocationManager.addLocationAddressListener(this);
        });
    }

    @Override
    public void currentAddressFound(@NonNull Address address) {
        Log.d(TAG, address.toString());
    }

    @Override
    public void failedToGetLocation() {
        Log.d(TAG, "Failed to get location");
    }

    @Override
    public void jobSelected(int jobId) {
        Realm realm = Realm.getDefaultInstance();
        try {
            Job job = realm.where(Job.class).equalTo("id", jobId).findFirst();
            if ( job != null ) {
                // Stores the job's own jobId, not the id the modal passed in.
                mSelectedJobId = job.getJobId();
                if ( job.getJobId() != 0 ) {
                    mJobButton.setText(Job.getJobName(job.getJobId()));
                }
                // The modal closes only when the job was found. Otherwise it stays open.
                TopLevelNavFragment parent = TopLevelNavFragment.findTopLevelNavFragment(this);
                parent.popFragment();
            }

        } finally {
            if ( realm != null ) {
                realm.close();
            }
        }
    }

    private void clockInOutPressed() {


        // The branch is chosen from the cached flag, not from Realm.
        if ( !GlobalCache.getInstance().getClockedIn() ) {
            // When a job is required and none is chosen, nothing is written, captured or posted.
            if (GlobalCache.getInstance().getRequiresJob() && (mSelectedJobId == null || mSelectedJobId == 0) ) {
                Toast.makeText(Application.getInstance().getApplicationContext(), R.string.no_job_selected, Toast.LENGTH_SHORT).show();
                return;
            }

            clockIn();

            Realm realm = Realm.getDefaultInstance();
            // A fresh UUID becomes both the new card's primary key and the screen's current id.
            mCurrentTimesheetId = UUID.randomUUID().toString();
            try {
                realm.executeTransaction(transactionRealm -> {
                    TimeCard tc = realm.createObject(TimeCard.class, mCurrentTimesheetId);
                    tc.clockIn();
                    tc.setJobId(mSelectedJobId);
                    tc.setJobName(Job.getJobName(mSelectedJobId));
                    tc.updated();
                    realm.insertOrUpdate(tc);
                });
            } finally {
                if (realm != null) {
                    realm.close();
                }
            }
            captureLocation(mCurrentTimesheetId);

            Date now = new Date();
            mStartTime = new Date().getTime();
            // timeSinceStart is wall clock minus uptime, so the base works out to the current
            // elapsedRealtime and the chronometer starts at 0:00. For example, a wall clock of
            // 1,000,000 ms and an uptime of 400,000 ms give 600,000, and the base becomes
            // 1,000,000 − 600,000 = 400,000.
            long timeSinceStart = System.currentTimeMillis() - SystemClock.elapsedRealtime();
            mChronometer.setBase( now.getTime() - timeSinceStart );
            mChronometer.start();
            // The location callback picks the in or out fields from this flag at the moment it
            // runs. A fix that arrives after this line is therefore stored as the clock-in
            // position.
            GlobalCache.getInstance().setClockedIn(true);
            GlobalCache.getInstance().setLastTimeSheetId(mCurrentTimesheetId);
            showCapturingLocationMessage();
        } else {
            clockOut();
            Realm realm = Realm.getDefaultInstance();
            try {
                realm.executeTransaction(transactionRealm -> {
                    // Finds the card made at clock-in through the id held in this field, which may
                    // have been restored from GlobalCache.
                    TimeCard tc = realm.where(TimeCard.class).equalTo("id", mCurrentTimesheetId).findFirst();
                    tc.clockOut();
                    tc.updated();
                    realm.insertOrUpdate(tc);
                });
            } finally {
                if (realm != null) {
                    realm.close();
                }
            }
            captureLocation(mCurrentTimesheetId);
            mChronometer.stop();
            // A null format restores the chronometer's default display.
            mChronometer.setFormat(null);
            GlobalCache.getInstance().setClockedIn(false);
            GlobalCache.getInstance().setLastTimeSheetId(null);
            showCapturingLocationMessage();
        }
        // Posted after both clock-in and clock-out, but not after the early return for a missing
        // job.
        EventBus.getInstance().post(new SyncEvents.TimesheetsChangedEvent());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMultipleClockInEvent(SyncEvents.MultipleClockInEvent clockInEvent) {
        Realm realm = Realm.getDefaultInstance();
        // Matches on the timeCardId field rather than id, then takes that card's id and job as
        // current.
        TimeCard tc = realm.where(TimeCard.class).equalTo("timeCardId", clockInEvent.timeSheetId).findFirst();
        if ( tc != null ) {
            mCurrentTimesheetId = tc.getId();
            mSelectedJobId = tc.getJobId();

            GlobalCache.getInstance().setLastTimeSheetId(tc.getId());
            GlobalCache.getInstance().setClockedIn(true);
            // Redraws the button and restarts the chronometer from the adopted card's start time.
            setupCurrentState();
        }
        realm.close();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClockedOutFromExternalDeviceEvent(SyncEvents.ClockedOutFromExternalDeviceEvent clockedOutEvent) {
        // Only the UI and cache are reset here; Realm is untouched. The job is cleared before
        // clockOut, so the job label resets with it.
        mSelectedJobId = 0;
        clockOut();
        mChronometer.stop();
        mChronometer.setFormat(null);
        GlobalCache.getInstance().setClockedIn(false);
        GlobalCache.getInstance().setLastTimeSheetId(null);
    }

    private void captureLocation(String timesheetId) {
        Application.getLocationManager().addLocationListener(new LocationManager.OnLocationUpdatedListener() {
            @Override
            public void currentLocationFound(@NonNull Location location) {
                double longitude = location.getLongitude();
                double latitude= location.getLatitude();

                // Removes itself on the first fix, so each call stores at most one position.
                Application.getLocationManager().removeLocationListener(this);

                // A position of exactly 0,0 is treated as no fix. Nothing is checked or written,
                // but sync still runs.
                if ( longitude != 0 || latitude != 0 ) {
                    Realm realm = Realm.getDefaultInstance();

                    // The geofence check applies only while clocked in, when a job is required and
                    // that job's record asks for a geofence.
                    if (GlobalCache.getInstance().getRequiresJob() && GlobalCache.getInstance().getClockedIn()
                            && mSelectedJobId != null) {

                        Job job = Job.getJobWithPermanentId(mSelectedJobId);
                        if (job != null && job.isRequireGeofence()) {
                            int radius = GlobalCache.getInstance().getGeofenceRadius();

                            float[] distance = new float[1];
                            // The distance comes back in meters in distance[0] and is compared
                            // with the cached radius. For example, 150 against a radius of 100
                            // shows the outside-of-fence toast. Being outside only warns; the
                            // clock-in still stands.
                            Location.distanceBetween(job.getLatitude(), job.getLongitude(), latitude, longitude, distance);

                            if (distance[0] <= radius) {
                                //Within geofence
                                Log.d(TAG, "In fence");

                            } else {
                                //Outside of geofence
                                Toast.makeText(Application.getInstance().getApplicationContext(), R.string.outside_of_fence, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    try {
                        realm.executeTransaction(transactionRealm -> {
                            TimeCard tc = realm.where(TimeCard.class).equalTo("id", timesheetId).findFirst();
                            // Uses the cached flag as it reads now, since the fix may arrive after
                            // the clock state has changed.
                            if (GlobalCache.getInstance().getClockedIn()) {
                                tc.setInLongitude(longitude);
                                tc.setInLatitude(latitude);
                                tc.setInAccuracy(location.getAccuracy());
                            } else {
                                tc.setOutLongitude(longitude);
                                tc.setOutLatitude(latitude);
                                tc.setOutAccuracy(location.getAccuracy());
                            }
                            tc.updated();
                            realm.insertOrUpdate(tc);
                        });
                    } finally {
                        if (realm != null) {
                            realm.close();
                        }
                    }
                }
                // Sync runs whether or not a position was stored.
                Application.getTimesheetSyncAdapter().performSync();
                // Clears the job choice after each capture, so a later clock-in that requires a
                // job needs a fresh selection.
                mSelectedJobId = 0;
                mSVProgressHUD.dismiss();
            }

            @Override
            public void failedToGetLocation() {
                // Same cleanup and sync as after a fix, with no position written.
                mSelectedJobId = 0;
                mSVProgressHUD.dismiss();
                Application.getTimesheetSyncAdapter().performSync();
            }
        });

    }

    private void checkForGeofence(double latitude, double longitude) {
    }

    private void setupCurrentState() {
        if ( GlobalCache.getInstance().getClockedIn() ) {
            clockIn();
            Realm realm = Realm.getDefaultInstance();
            TimeCard tc = realm.where(TimeCard.class).equalTo("id", mCurrentTimesheetId).findFirst();
            // If the card is missing, the button still shows clocked in but the chronometer stays
            // stopped.
            if ( tc != null ) {
                mStartTime = tc.getStart().getTime();
                // The base is set back by the time since the card's start, so the display
                // continues from it. A card started 90,000 ms ago gives a base of elapsedRealtime
                // − 90,000 and shows 1:30.
                long duration = System.currentTimeMillis() - mStartTime;
                mChronometer.setBase(SystemClock.elapsedRealtime() - duration);
                mChronometer.start();
            }

            if ( realm != null ) {
                realm.close();
            }
        } else {
            clockOut();
        }
    }

    private void showCapturingLocationMessage() {
        // Created on first use and reused for later clock actions.
        if ( mSVProgressHUD == null ) {
            mSVProgressHUD = new SVProgressHUD(this.getActivity());
        }

        mSVProgressHUD.showWithStatus(getString(R.string.getting_clocked));
        mSVProgressHUD.show();
    }

    /**
     * Changes the UI only, switching the button to its clock-out label and colour. No data
     * changes.
     */
    private void clockIn() {
        mClockInOutButton.setText(getString(R.string.action_clock_out));
        mClockInOutButton.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.redPrimaryColor));
    }

    private void clockOut() {
        mClockInOutButton.setText(getString(R.string.action_clock_in));
        // The job label is reset only when no job is selected.
        if ( mSelectedJobId == 0 ) {
            mJobButton.setText(R.string.select_job);
        }
        mClockInOutButton.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.chartreuseAccentColor));
    }

    @Override
    public void notesEntered(String notes) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.executeTransaction(transactionRealm -> {
                // If no card matches the current id, the notes are dropped without notice.
                TimeCard tc = realm.where(TimeCard.class).equalTo("id", mCurrentTimesheetId).findFirst();

                if ( tc != null ) {
                    tc.setNotes(notes);
                    tc.updated();
                    realm.insertOrUpdate(tc);
                }
            });
        } finally {
            if ( realm != null ) {
                realm.close();
            }
        }
    }
}
