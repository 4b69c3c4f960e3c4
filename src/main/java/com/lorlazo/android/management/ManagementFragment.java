/*
 * Shows a vertical list of management options and opens a child screen for the one tapped. Titles
 * and subtitles come from two parallel string-array resources and are handed to a
 * ManagementFragmentAdapter. The adapter is created with this fragment as its listener, so a tap
 * comes back to onItemTapped as a row position. Positions 0 and 1 each push a new fragment onto
 * the enclosing top-level navigation stack, and any other position does nothing.
 */
package com.lorlazo.android.management;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorlazo.android.management.jobs.JobsManagementListFragment;
import com.lorlazo.android.management.whosworking.WhoIsWorkingFragment;
import com.lorlazo.android.nav.TopLevelNavFragment;
import com.lorlazo.lorlazo_android.R;

import java.util.Arrays;

public class ManagementFragment extends TopLevelNavFragment.ToolbarFragment
        implements TopLevelNavFragment.OnBackPressListener, ManagementFragmentAdapter.ManagementFragmentAdapterListener {

    public static ManagementFragment newInstance() {
        return new ManagementFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_management, container, false);

        RecyclerView cardView = v.findViewById(R.id.managementListCard);

        Toolbar toolbar = v.findViewById(R.id.toolbar);

        toolbar.setTitle(getString(R.string.action_management));

        // Tells the RecyclerView that adapter changes never alter its own size, so it can skip a
        // full layout pass on each update.
        cardView.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        cardView.setLayoutManager(llm);

        ManagementFragmentAdapter cardViewAdapter = new ManagementFragmentAdapter(this);

        cardView.setAdapter(cardViewAdapter);

        final Resources resources = getResources();

        // The two arrays are paired by index, so the management_titles and management_subtitles
        // resources must list their entries in the same order.
        final String[] managementTitles = resources.getStringArray(R.array.management_titles);
        final String[] managementSubtitles = resources.getStringArray(R.array.management_subtitles);

        // The adapter counts rows from the titles alone, so the subtitles array must be at least
        // as long or binding a row throws IndexOutOfBoundsException.
        cardViewAdapter.fetchAllManagementOptions(Arrays.asList(managementTitles), Arrays.asList(managementSubtitles));

        return v;

    }

    @Override
    public void onItemTapped(int position) {
        // An IllegalStateException from finding the navigation fragment or pushing onto it is
        // caught, and the tap is then ignored.
        try {
            // Positions follow the order of the management_titles resource, so reordering that
            // array changes which screen each row opens.
            switch (position) {
                case 0:
                {
                    final TopLevelNavFragment topLevelNavFragment = TopLevelNavFragment.findTopLevelNavFragment(this);
                    topLevelNavFragment.pushFragment(WhoIsWorkingFragment.newInstance());
                    break;
                }
                case 1:
                {
                    TopLevelNavFragment.findTopLevelNavFragment(this).pushFragment(JobsManagementListFragment.newInstance());
                    break;
                }
            }
        } catch (IllegalStateException e) {
        }
    }

    @Override
    public boolean onBackPress() {
        // Returns false, which reports the back press as not handled by this screen.
        return false;
    }
}
