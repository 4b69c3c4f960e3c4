/*
 * RecyclerView adapter that shows title and subtitle pairs held in two index-aligned lists and
 * forwards row taps to a listener by position. Both lists start empty, so the list shows no rows
 * until fetchAllManagementOptions replaces them and notifies the view to rebind. Each row is
 * inflated from management_list_item, and its holder caches the two text views.
 */
package com.lorlazo.android.management;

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

public class ManagementFragmentAdapter extends RecyclerView.Adapter<ManagementFragmentAdapter.ViewHolder> {

    public interface ManagementFragmentAdapterListener {
        void onItemTapped(int position);

        Activity getActivity();
    }

    private ManagementFragmentAdapterListener mListener;

    private List<String> titles = new ArrayList<>();
    private List<String> subtitles = new ArrayList<>();

    public ManagementFragmentAdapter(ManagementFragmentAdapterListener listener) {
        super();
        this.mListener = listener;
    }

    public void setListener(ManagementFragmentAdapterListener listener) {
        this.mListener = listener;
    }

    /**
     * Keeps the given lists themselves, not copies, so later changes to them show up only after
     * another notify call.
     */
    public void fetchAllManagementOptions(List<String> titles, List<String> subtitles) {
        this.titles = titles;
        this.subtitles = subtitles;
        notifyDataSetChanged();
    }

    public class ViewHolder extends RealmViewHolder {

        TextView title;
        TextView subtitle;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.management_list_item, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Both lists are read at the same index, so subtitles must have an entry for every title.
        final String lTitle = titles.get(position);
        String subTitle = subtitles.get(position);
        setInfo(viewHolder, lTitle, subTitle);

        // A fresh click listener is set on every bind, so a recycled row reports the position it
        // was last bound to rather than its first one.
        viewHolder.itemView.setOnClickListener(v -> mListener.onItemTapped(position));
    }

    private void setInfo(ViewHolder holder, String title, String subtitle){
        holder.title.setText(title);
        holder.subtitle.setText(subtitle);
    }

    @Override
    public int getItemCount() {
        // The row count follows titles only; extra subtitles are never shown.
        return titles.size();
    }
}
