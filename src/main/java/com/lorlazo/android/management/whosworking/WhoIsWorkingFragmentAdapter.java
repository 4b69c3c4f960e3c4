/*
 * Binds a list of ClockedInUser to rows of who_is_working_list_item, filling in full name, job
 * name and start date, and reports row taps by position to a listener. reload replaces the whole
 * list by keeping the caller's reference, not a copy, so changes the caller makes later appear on
 * the next notify.
 */
package com.lorlazo.android.management.whosworking;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlazo.lorlazo_android.R;

import io.realm.RealmViewHolder;

import java.util.ArrayList;
import java.util.List;

public class WhoIsWorkingFragmentAdapter extends RecyclerView.Adapter<WhoIsWorkingFragmentAdapter.ViewHolder> {

    private List<ClockedInUser> clockedInUsers = new ArrayList<>();
    private WhoIsWorkingFragmentAdapterListener mListener;

    /**
     * The host implements this, and the adapter itself calls only onItemTapped.
     */
    public interface WhoIsWorkingFragmentAdapterListener {
        Activity getActivity();
        void onItemTapped(int position);
    }

    public WhoIsWorkingFragmentAdapter(WhoIsWorkingFragmentAdapterListener listener) {
        this.mListener = listener;
    }

    public void setListener(WhoIsWorkingFragmentAdapterListener listener) {
        this.mListener = listener;
    }

    public void reload(List<ClockedInUser> clockedInUsers) {
        // The caller's list is kept by reference. notifyDataSetChanged rebinds every visible row
        // because no finer change information is tracked.
        this.clockedInUsers = clockedInUsers;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.who_is_working_list_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(itemView);
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        setInfo(holder, position);
        // The listener gets the position captured at bind time. Every bind of a recycled row
        // replaces the row's previous click listener.
        holder.itemView.setOnClickListener(v -> {
            mListener.onItemTapped(position);
        });
    }




    private void setInfo(ViewHolder holder, int position) {
        // position must be below getItemCount, which reads this same list, so the lookup stays in
        // range.
        ClockedInUser cUser = clockedInUsers.get(position);
        holder.userFullName.setText(cUser.getFullName());
        holder.jobName.setText(cUser.getJobName());
        holder.startDate.setText(cUser.getStartDateString());
    }

    @Override
    public int getItemCount() {
        return clockedInUsers.size();
    }


    public class ViewHolder extends RealmViewHolder {

        TextView userFullName;
        TextView jobName;
        TextView startDate;

        ViewHolder(View itemView) {
            super(itemView);

            userFullName = itemView.findViewById(R.id.fullName);
            jobName = itemView.findViewById(R.id.jobName);
            startDate = itemView.findViewById(R.id.startDate);
        }
    }
}
