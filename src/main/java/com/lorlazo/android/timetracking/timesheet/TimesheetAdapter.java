/*
 * A RecyclerView adapter that lists time cards as rows showing job name, worked duration, clock-in
 * and clock-out times, and the date span. fetchAllTimeEntries replaces the whole list with
 * TimeCard.getAllTimeEntries and redraws every row. It runs when the owning fragment calls it, and
 * again from onTimesheetsChanged whenever the adapter is registered on the event bus and a
 * TimesheetsChangedEvent arrives. A row tap passes the card's id to the listener.
 */
package com.lorlazo.android.timetracking.timesheet;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlazo.android.events.SyncEvents;
import com.lorlazo.android.realm.models.TimeCard;
import com.lorlazo.android.util.LorlazoDateUtils;
import com.lorlazo.lorlazo_android.R;

import io.realm.RealmViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TimesheetAdapter extends RecyclerView.Adapter<TimesheetAdapter.TimesheetViewHolder> {

    /**
     * Starts empty rather than null so getItemCount returns 0 before the first fetch.
     */
    private List<TimeCard> mCurrentTimeEntryList = new ArrayList<>();
    private TimesheetAdapterListener mListener;

    /**
     * Implemented by the screen that hosts the list; it receives the id of the tapped card.
     */
    public interface TimesheetAdapterListener {
        void onItemTapped(String timesheetId);

        Activity getActivity();
    }

    public TimesheetAdapter(TimesheetAdapterListener listener) {
        mListener = listener;
    }

    public void setListener(TimesheetAdapterListener listener) {
        mListener = listener;
    }

    public void fetchAllTimeEntries() {
        mCurrentTimeEntryList = TimeCard.getAllTimeEntries();
        // The list is replaced wholesale and no per-item diff exists, so the full-refresh
        // notification is the one that fits.
        notifyDataSetChanged();
    }

    private void setTimesheetResult(List<TimeCard> result) {
    }

    public class TimesheetViewHolder extends RealmViewHolder {
        TextView toFromDate;
        TextView jobName;
        TextView totalTime;
        TextView timeRange;
        Long timeEntryId;

        TimesheetViewHolder(View itemView) {
            super(itemView);
            jobName = itemView.findViewById(R.id.job_name);
            totalTime = itemView.findViewById(R.id.total_time);
            timeRange = itemView.findViewById(R.id.time_range);
            toFromDate = itemView.findViewById(R.id.toFromDate);
        }
    }

    @Override
    public TimesheetAdapter.TimesheetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.timesheet_item, parent, false);

        TimesheetViewHolder holder = new TimesheetViewHolder(itemView);

        return holder;
    }

    @Override
    public void onBindViewHolder(TimesheetAdapter.TimesheetViewHolder holder, int position) {
        final TimeCard timeCard = getItem(position);

        setJobName(holder, timeCard);
        setTotalHours(holder, timeCard);
        setTimeRange(holder, timeCard);
        setToFromDate(holder, timeCard);

        // The listener field is read when the click happens, so a later setListener call also
        // applies to rows that are already bound.
        holder.itemView.setOnClickListener(v -> mListener.onItemTapped(timeCard.getId()));
    }

    private void setJobName(TimesheetViewHolder holder, TimeCard timeCard) {
        if (timeCard.getJobName() != null) {
            holder.jobName.setText(timeCard.getJobName());
        }
    }

    private void setTotalHours(TimesheetViewHolder holder, TimeCard timeCard) {
        // For a finished card the text is end minus start in milliseconds; for example 09:00 to
        // 17:30 gives 30,600,000 ms, passed to formatElapsedTime.
        long now = System.currentTimeMillis();
        if (timeCard.getEndLocal() != null) {
            long diff = timeCard.getEndLocal().getTime() - timeCard.getStartLocal().getTime();
            holder.totalTime.setText(LorlazoDateUtils.formatElapsedTime(diff));
        } else {
            // Cards still clocked in get an empty total, which also clears any duration left in a
            // recycled row.
            holder.totalTime.setText("");
        }
    }

    private void setTimeRange(TimesheetViewHolder holder, TimeCard timeCard) {
        // A card that is still open shows only its start time followed by a trailing " - ".
        String timeRange = timeCard.getEndLocal() != null ? LorlazoDateUtils.convertHourMinToString(timeCard.getStartLocal()) + " - " + LorlazoDateUtils.convertHourMinToString(timeCard.getEndLocal()) : LorlazoDateUtils.convertHourMinToString(timeCard.getStartLocal()) + " - ";
        holder.timeRange.setText(timeRange);
    }

    private void setToFromDate(TimesheetViewHolder holder, TimeCard timeCard) {
        // The end date is added only when it formats differently from the start date, so a shift
        // crossing midnight shows two dates and a same-day shift shows one.
        String toFromDate = LorlazoDateUtils.convertDateToDayYearMonth(timeCard.getStartLocal());

        if (timeCard.getEndLocal() != null) {
            String endDate = LorlazoDateUtils.convertDateToDayYearMonth(timeCard.getEndLocal());
            if (!TextUtils.equals(endDate, toFromDate)) {
                toFromDate += " - " + endDate;
            }
        }

        holder.toFromDate.setText(toFromDate);
    }

    @Override
    public int getItemCount() {
        return mCurrentTimeEntryList.size();
    }

    @Nullable
    public TimeCard getItem(int position) {
        // Positions outside the list give null instead of throwing.
        if (mCurrentTimeEntryList == null || position < 0 || position >= mCurrentTimeEntryList.size()) {
            return null;
        }
        return mCurrentTimeEntryList.get(position);
    }

    /**
     * MAIN thread mode makes the bus deliver on the UI thread, where the adapter notification must
     * happen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTimesheetsChanged(SyncEvents.TimesheetsChangedEvent event) {
        fetchAllTimeEntries();
    }
}
