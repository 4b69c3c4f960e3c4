/*
 * Top-level screen that lists all time cards in a vertical RecyclerView through a TimesheetAdapter
 * and pushes a TimesheetDetailFragment when a row is tapped. The adapter loads its own data. It is
 * registered on the app event bus in onCreateView and unregistered in onDestroyView, so it reacts
 * to sync events only while the view exists. A Realm instance is opened in onCreateView and closed
 * at the end of that method, and onDestroyView and onDestroy close it only if the field is still
 * set.
 */
package com.lorlazo.android.timetracking.timesheet;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorlazo.android.events.EventBus;
import com.lorlazo.android.nav.TopLevelNavFragment;
import com.lorlazo.android.realm.models.TimeCard;
import com.lorlazo.lorlazo_android.R;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

public class TimesheetFragment extends Fragment implements TimesheetAdapter.TimesheetAdapterListener {
    private Realm realm;

    @Nullable
    private TimesheetAdapter mTimesheetAdapter;
    private RealmResults<TimeCard> clockEntries;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Realm must be initialised before getDefaultInstance is called, and onCreate runs before
        // onCreateView.
        Realm.init(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timesheet, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.timesheetListCard);
        // Tells the RecyclerView that content changes do not resize it, so it can skip relayout of
        // itself.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        realm = Realm.getDefaultInstance();
        clockEntries = fetchTimeSheets(realm);
        mTimesheetAdapter = new TimesheetAdapter(this);
        recyclerView.setAdapter(mTimesheetAdapter);
        // Loads the list right away instead of waiting for the first sync event.
        mTimesheetAdapter.fetchAllTimeEntries();

        if (realm != null) {
            realm.close();
        }

        //register event bus
        EventBus.getInstance().register(mTimesheetAdapter);

        return view;
    }

    @Override
    public void onItemTapped(String timeCardId) {
        // Opens the detail screen for the tapped card's id through the enclosing navigation
        // fragment.
        TopLevelNavFragment.findTopLevelNavFragment(this).pushFragment(TimesheetDetailFragment.newInstance(timeCardId));
    }

    private RealmResults<TimeCard> fetchTimeSheets(Realm realm) {
        // Sorted so that the most recent start comes first.
        return realm.where(TimeCard.class).findAll().sort("start", Sort.DESCENDING);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (realm != null) {
            realm.close();
            realm = null;
        }
    }

    @Override
    public void onDestroyView() {
        // The null check closes the instance only when it is still held.
        if (realm != null) {
            realm.close();
            realm = null;
        }

        super.onDestroyView();

        //unregister event bus
        EventBus.getInstance().unregister(mTimesheetAdapter);
    }
}
