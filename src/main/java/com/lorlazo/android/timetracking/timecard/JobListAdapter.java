/*
 * Lists jobs by name in a RecyclerView. The list starts empty and fills only when fetchJobs copies
 * in Job.getAllJobs(). Tapping a row looks up its job by adapter position. A job that has not
 * synced shows a toast; otherwise the job's local id (getId) goes to the listener.
 */
package com.lorlazo.android.timetracking.timecard;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlazo.android.Application;
import com.lorlazo.android.realm.models.Job;
import com.lorlazo.lorlazo_android.R;

import java.util.ArrayList;
import java.util.List;

public class JobListAdapter extends RecyclerView.Adapter<JobListAdapter.JobListHolder> {

    private final JobListAdapterListener mListener;

    /**
     * Before fetchJobs runs, this list is empty and getItemCount returns 0.
     */
    @NonNull
    List<Job> mAllJobs = new ArrayList<>();

    public JobListAdapter(JobListAdapterListener listener) {
        mListener = listener;
    }

    @Override
    public JobListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.job_list_item, parent, false);
        return new JobListHolder(itemView);
    }

    @Override
    public void onBindViewHolder(JobListHolder holder, int position) {
        Job item = mAllJobs.get(position);
        holder.jobName.setText(item.getName());
    }

    @Override
    public int getItemCount() {
        return mAllJobs.size();
    }

    public void fetchJobs() {
        // Clearing before adding replaces the rows instead of appending, so repeated calls don't
        // duplicate jobs. notifyDataSetChanged then rebinds every row, since no finer change is
        // tracked.
        mAllJobs.clear();
        mAllJobs.addAll(Job.getAllJobs());
        notifyDataSetChanged();
    }

    public class JobListHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        TextView jobName;

        JobListHolder(View itemView) {
            super(itemView);
            // The whole row is the click target, not just the name text.
            itemView.setOnClickListener(this);
            jobName = itemView.findViewById(R.id.job_name);
        }

        @Override
        public void onClick(View view) {
            // A row tapped before the next layout after fetchJobs has no position yet.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            Job selectedJob = mAllJobs.get(getAdapterPosition());
            // A server id (jobId) of 0 marks a job that has not synced. The user gets a toast and
            // the listener is not called.
            if (selectedJob.getJobId() == 0) {
                Toast.makeText(Application.getInstance().getApplicationContext(), R.string.job_not_synced,  Toast.LENGTH_SHORT).show();
            } else {
                // The listener gets the local id from getId(), not the server jobId checked above.
                mListener.jobSelected(selectedJob.getId());
            }
        }
    }

    public interface JobListAdapterListener {
        void jobSelected(int id);
    }
}
