/*
 * Inflates the notification settings layout as a toolbar screen under the top-level navigation. It
 * wires no listeners and reads no state, so everything shown comes from the layout alone.
 */
package com.lorlazo.android.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorlazo.android.nav.TopLevelNavFragment;
import com.lorlazo.lorlazo_android.R;

@SuppressWarnings("unused")
public class NotificationSettingsFragment extends TopLevelNavFragment.ToolbarFragment {
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // attachToRoot is false because the caller receives the returned root.
        final View root = inflater.inflate(R.layout.fragment_notification_settings, container, false);

        return root;
    }
}
