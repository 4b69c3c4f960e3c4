/*
 * Lists jobs for management and opens an edit screen for a chosen job or for a new one.
 * onCreateView builds a vertical RecyclerView backed by a JobListAdapter, asks it to fetch jobs,
 * and registers this fragment as its listener, so a chosen row arrives in jobSelected. The
 * toolbar's new-job action calls jobSelected with -1, which becomes the create flag passed to
 * JobEditFragment.newInstance. Both onBackPress and the activity-level listener installed in
 * setToolbarActive pop this fragment off the enclosing navigation stack.
 */
package com.lorlazo.android.management.jobs;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lorlazo.android.nav.MainActivity;
import com.lorlazo.android.nav.TopLevelNavFragment;
import com.lorlazo.android.timetracking.timecard.JobListAdapter;
import com.lorlazo.android.timetracking.timecard.JobSelectionFragment;
import com.lorlazo.lorlazo_android.R;

public class JobsManagementListFragment extends TopLevelNavFragment.ToolbarFragment
        implements JobListAdapter.JobListAdapterListener, TopLevelNavFragment.OnBackPressListener {

    private JobSelectionFragment.JobSelectionListener mListener;

    @NonNull
    public static JobsManagementListFragment newInstance() {
        return new JobsManagementListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setToolbarActive() {
        super.setToolbarActive();
        final FragmentActivity activity = getActivity();

        // The listener is installed only when the host is MainActivity; any other host gets no
        // back handling from here.
        if (activity instanceof MainActivity) {
            ((MainActivity)activity).setUpEventListener(view -> onBackPress());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_job_management_list, container, false);

        RecyclerView jobCardView = v.findViewById(R.id.jobCard);

        jobCardView.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        jobCardView.setLayoutManager(llm);

        JobListAdapter cardViewAdapter = new JobListAdapter(this);
        cardViewAdapter.fetchJobs();

        jobCardView.setAdapter(cardViewAdapter);

        Toolbar toolbar = v.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.manage_jobs));

        // Without this flag onCreateOptionsMenu is never called, and the new-job action would not
        // appear.
        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.job_management_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_new_job:
                // -1 stands for "no existing job"; jobSelected turns it into the create flag.
                jobSelected(-1);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onBackPress() {
        TopLevelNavFragment.findTopLevelNavFragment(this).popFragment();
        // Returns true to report the back press as handled once the pop has been requested.
        return true;
    }

    @Override
    public void jobSelected(int id) {
        // The first argument is true only for -1: id -1 gives newInstance(true, -1) for a new job,
        // while id 7 gives newInstance(false, 7) to edit job 7.
        final JobEditFragment jobEditFragment = JobEditFragment.newInstance(id == -1, id);
        TopLevelNavFragment.findTopLevelNavFragment(this).pushFragment(jobEditFragment);
    }
}
