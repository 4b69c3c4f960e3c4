/*
 * Presents a modal list of jobs in a vertical RecyclerView, titled with the jobs string. A tap on
 * a synced job is forwarded to the JobSelectionListener. The selected job id and the dark-border
 * flag are read from saved state when it exists, otherwise from the arguments. The listener lives
 * only in a field set by newInstance or setListener, never in a bundle.
 */
package com.lorlazo.android.timetracking.timecard;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorlazo.android.nav.ModalFragment;
import com.lorlazo.lorlazo_android.R;

public class JobSelectionFragment extends ModalFragment implements JobListAdapter.JobListAdapterListener {

    /**
     * This key is used for both the saved state and the arguments bundle.
     */
    public static final String ARG_JOB_ID = "Job_Id";

    private static final String TAG = JobSelectionFragment.class.getSimpleName();

    private boolean mHasDarkBorders;

    private int mSelectedJobId;
    private JobSelectionListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment JobSelectionFragment.
     */
    @NonNull
    public static JobSelectionFragment newInstance(JobSelectionListener listener) {
        Bundle args = new Bundle();
        JobSelectionFragment fragment = new JobSelectionFragment();
        // The listener goes straight into a field and is not put into the arguments, so it does
        // not survive recreation.
        fragment.setListener(listener);
        // The arguments bundle is empty, so the reads in onCreateModalView get the defaults: 0 for
        // the job id and false for dark borders.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateModalView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_job_selection, container, false);
        RecyclerView jobRecyclerView = view.findViewById(R.id.jobCard);
        // The RecyclerView's own size does not depend on its contents, so changes to the items
        // don't force it to lay itself out again.
        jobRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        jobRecyclerView.setLayoutManager(layoutManager);

        // Saved state takes priority. On first creation the arguments are used instead, and they
        // are non-null because newInstance always sets them.
        if (savedInstanceState != null) {
            mSelectedJobId = savedInstanceState.getInt(ARG_JOB_ID);
            mHasDarkBorders = savedInstanceState.getBoolean(ARG_HAS_DARK_BORDERS);
        } else {
            Bundle b = getArguments();
            mSelectedJobId = b.getInt(ARG_JOB_ID);
            mHasDarkBorders = b.getBoolean(ARG_HAS_DARK_BORDERS);
        }

        JobListAdapter adapter = new JobListAdapter(this);
        // Jobs are loaded before the adapter is attached, so the first layout already has rows.
        adapter.fetchJobs();
        jobRecyclerView.setAdapter(adapter);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        setUpToolbar(toolbar);

        return view;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onDestroyView() {
        super.onDestroyView();
    }

    private void setUpToolbar(Toolbar toolbar) {
        toolbar.setTitle(getString(R.string.jobs));
    }

    public void setListener(JobSelectionListener listener) {
        mListener = listener;
    }

    @Override
    public void jobSelected(int id) {
        // Needs mListener to have been set through newInstance or setListener; after a
        // recreation TimeCardFragment sets it again.
        mListener.jobSelected(id);
    }

    public interface JobSelectionListener {
        void jobSelected(int id);
    }
}
