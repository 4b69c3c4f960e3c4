/*
 * Detail screen for a single time card, showing a title with the start date, the time range, the
 * duration, the job name, and buttons that open the card's notes or its location map as modal
 * screens. The card id comes from the newInstance arguments or from saved state, and it is looked
 * up in a Realm instance the fragment holds for its lifetime. If the card no longer exists,
 * onCreate schedules the fragment to be popped and shows a snackbar, and onCreateView returns the
 * bare layout. Back presses, from the system or from the toolbar hook set in setToolbarActive,
 * close the Realm and pop the fragment.
 */
package com.lorlazo.android.timetracking.timesheet;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorlazo.android.nav.MainActivity;
import com.lorlazo.android.nav.TopLevelNavFragment;
import com.lorlazo.android.realm.models.TimeCard;
import com.lorlazo.android.timetracking.timecard.NotesFragment;
import com.lorlazo.android.util.LorlazoDateUtils;
import com.lorlazo.lorlazo_android.R;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class TimesheetDetailFragment extends TopLevelNavFragment.ToolbarFragment
        implements TopLevelNavFragment.OnBackPressListener, NotesFragment.NotesFragmentListener {

    public static final String ARG_LOCAL_TIME_SHEET_ID = "LocalTimeSheetId";

    private static final String TAG = "TimesheetDetailFragment";

    /**
     * Opened when the fragment is constructed and used for all lookups of mTimeCard. onBackPress
     * closes it, or onDestroy when the fragment leaves any other way.
     */
    private Realm mRealm = Realm.getDefaultInstance();
    private TimeCard mTimeCard;
    private Button mMapsButton;
    private Button mNotesButton;

    @NonNull
    public static TimesheetDetailFragment newInstance(String timeCardId) {
        TimesheetDetailFragment fragment = new TimesheetDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LOCAL_TIME_SHEET_ID, timeCardId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state, when present, holds the id under the same key as the arguments.
        Bundle args = savedInstanceState == null ? getArguments() : savedInstanceState;

        setupTimeCardModel(args);

        if (mTimeCard == null) {
            popFragmentWithTimeSheetDeletedMessage();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Fragment arguments are kept across recreation, so the id is copied straight from them.
        outState.putString(ARG_LOCAL_TIME_SHEET_ID, getArguments().getString(ARG_LOCAL_TIME_SHEET_ID));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mRealm is null here if onBackPress already closed it, which keeps it from being closed
        // twice.
        if (mRealm != null) {
            mRealm.close();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timesheet_detail, container, false);

        // The time card is gone; the pending pop removes this fragment
        if (mTimeCard == null) {
            return view;
        }

        Toolbar toolbar = view.findViewById(R.id.toolbar);

        // The title shows the abbreviated weekday, the month and the day of the card's start.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d");
        String screenTitle = dateFormat.format(mTimeCard.getStartLocal());

        toolbar.setTitle(screenTitle);

        setupTimeInfo(view, mTimeCard);

        setupJobTitle(view, mTimeCard);
        setupNotesButton(view);

        setupMapsButton(view);

        return view;
    }

    @Override
    public void setToolbarActive() {
        super.setToolbarActive();

        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            // Sends the main activity's toolbar navigation tap through the same back handling as
            // the system back button.
            mainActivity.setUpEventListener(v -> onBackPress());
        }
    }

    private void setupTimeCardModel(Bundle args) {
        String timeSheetId = args.getString(ARG_LOCAL_TIME_SHEET_ID);
        // findFirst returns null when no card has this id, which onCreate treats as a deleted
        // card.
        mTimeCard = mRealm.where(TimeCard.class).equalTo("id", timeSheetId).findFirst();
        RealmResults<TimeCard> results = mRealm.where(TimeCard.class).findAll();
        boolean empty = results.isEmpty();
    }

    private void setupTimeInfo(View view, TimeCard timeCard) {
        TextView timeView = view.findViewById(R.id.time_label);
        TextView durationView = view.findViewById(R.id.duration);

        // Same layout as the list row but with an arrow; an open card ends with a trailing arrow
        // and no end time.
        String timeFormatted = timeCard.getEndLocal() != null ? LorlazoDateUtils.convertHourMinToString(timeCard.getStartLocal()) + " → " + LorlazoDateUtils.convertHourMinToString(timeCard.getEndLocal()) : LorlazoDateUtils.convertHourMinToString(timeCard.getStartLocal()) + " → ";
        timeView.setText(timeFormatted);

        long now = System.currentTimeMillis();
        if (timeCard.getEndLocal() != null) {

            // Duration is end minus start in milliseconds, shown only for cards that have been
            // clocked out.
            long diff = timeCard.getEndLocal().getTime() - timeCard.getStartLocal().getTime();
            durationView.setText(LorlazoDateUtils.formatElapsedTime(diff));
        } else {
            durationView.setText("");
        }
    }

    private void setupJobTitle(View view, TimeCard timeCard) {
        TextView textView = view.findViewById(R.id.job_name);
        if (timeCard.getJobName() != null) {
            textView.setText(timeCard.getJobName());
        }
    }

    private void setupNotesButton(View view) {
        mNotesButton = view.findViewById(R.id.btn_notes);
        mNotesButton.setOnClickListener(clickedView -> showNotesDialog());
    }

    private void setupMapsButton(View view) {
        mMapsButton = view.findViewById(R.id.btn_location);
        mMapsButton.setOnClickListener(clickedView -> showMapDialog());

        // The map button and its label are hidden when either clock-in coordinate is exactly 0.0.
        if (mTimeCard.getInLatitude() == 0.0 || mTimeCard.getInLongitude() == 0.0) {
            mMapsButton.setVisibility(View.GONE);

            TextView locationLabel = view.findViewById(R.id.location_label);
            locationLabel.setVisibility(View.GONE);
        }
    }

    private void popFragmentWithTimeSheetDeletedMessage() {
        final TopLevelNavFragment topLevelNavFragment = TopLevelNavFragment.findTopLevelNavFragment(this);

        /* Pop this fragment on a later pass of the main looper */
        final Handler handler = new Handler(Looper.getMainLooper());
        // Posting defers the pop to a later pass of the looper, so the back stack is not changed
        // while this fragment is still inside onCreate.
        handler.post(topLevelNavFragment::popFragment);

        Activity activity = getActivity();
        if (activity != null) {
            // The snackbar is shown only when the fragment is attached and the activity has the
            // coordinator view to anchor it.
            View coordinatorLayout = activity.findViewById(R.id.main_content_coordinator);
            if (coordinatorLayout != null) {
                Snackbar.make(coordinatorLayout, R.string.time_sheet_deleted, Snackbar.LENGTH_LONG).show();
            }
        }
    }


    @Override
    public boolean onBackPress() {
        if (mRealm != null) {
            mRealm.close();
            // Cleared so that onDestroy skips the close.
            mRealm = null;
        }

        TopLevelNavFragment.findTopLevelNavFragment(this).popFragment();
        // Returning true tells the caller that the back press was consumed and needs no default
        // handling.
        return true; // back press handled
    }

    private void showNotesDialog() {
        if (mTimeCard != null) {
            // Passes this fragment as the NotesFragmentListener together with the card's current
            // notes.
            NotesFragment notesFragment = NotesFragment.newInstance(this, mTimeCard.getNotes(), false);
            TopLevelNavFragment.findTopLevelNavFragment(this).pushModalFragment(notesFragment);
        }
    }

    @Override
    public void notesEntered(String notes) {
    }

    private void showMapDialog() {
        // The map opens only when a clock-in point was recorded, meaning not both values are 0.0;
        // the location screen gets a one-element id list.
        if (mTimeCard.getInLatitude() != 0.0 || mTimeCard.getInLongitude() != 0.0) {
            ArrayList<String> timeCardIds = new ArrayList();
            timeCardIds.add(mTimeCard.getId());

            TopLevelNavFragment topLevelNavFragment = TopLevelNavFragment.findTopLevelNavFragment(this);
            TimeCardLocationFragment fragment = TimeCardLocationFragment.newInstance(timeCardIds);
            topLevelNavFragment.pushModalFragment(fragment);
        }
    }
}
