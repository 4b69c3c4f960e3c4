/*
 * Shows the clock-in screen as a modal. It inflates the clock-in layout, titles its toolbar with
 * the clock-in action text and adds the notes detail menu. The menu listener claims only the save
 * item, and claiming it triggers nothing further.
 */
package com.lorlazo.android.timetracking;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lorlazo.android.nav.ModalFragment;
import com.lorlazo.lorlazo_android.R;

public class ClockInFragment extends ModalFragment {

    @Override
    public View onCreateModalView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_clock_in, container, false);

        Toolbar toolbar = v.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.action_clock_in));
        setUpToolbar(toolbar);

        return v;
    }

    public static ClockInFragment newInstance() {
        return new ClockInFragment();
    }

    private void setUpToolbar(Toolbar toolbar) {
        toolbar.inflateMenu(R.menu.notes_detail);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returning true marks save as handled so it goes no further. Every other item
                // returns false and stays unhandled.
                if (item.getItemId() == R.id.action_save) {
                    return true;
                } else {
                    return false;
                }
            }
        });
    }
}
