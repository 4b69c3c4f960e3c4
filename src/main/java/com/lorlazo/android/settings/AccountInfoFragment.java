/*
 * Shows the first name, last name, email and role held in the GlobalCache singleton, in a modal
 * screen with a titled toolbar. onCreateModalView inflates the layout, binds the four text views
 * and fills them once from the cache. The values reflect the cache at the moment the view is built
 * and do not refresh if the cache changes later.
 */
package com.lorlazo.android.settings;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlazo.android.GlobalCache;
import com.lorlazo.android.nav.ModalFragment;
import com.lorlazo.lorlazo_android.R;

public class AccountInfoFragment extends ModalFragment {
    /**
     * Factory method
     */
    public static AccountInfoFragment newInstance() {
        return new AccountInfoFragment();
    }

    /**
     * These are written only in onCreateModalView, once per view creation.
     */
    private TextView mFirstNameTextView;
    private TextView mLastNameTextView;
    private TextView mEmailTextView;
    private TextView mRoleTextView;

    @Override
    public View onCreateModalView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // attachToRoot is false because the view is returned from this method rather than added to
        // container here.
        final View root = inflater.inflate(R.layout.fragment_account_info, container, false);

        final Toolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.account_info));

        mFirstNameTextView = root.findViewById(R.id.first_name_text);
        mLastNameTextView = root.findViewById(R.id.last_name_text);
        mEmailTextView = root.findViewById(R.id.email_text);
        mRoleTextView = root.findViewById(R.id.role_text);

        final GlobalCache globalCache = GlobalCache.getInstance();

        mFirstNameTextView.setText(globalCache.getFirstName());
        mLastNameTextView.setText(globalCache.getLastName());
        mEmailTextView.setText(globalCache.getEmail());
        mRoleTextView.setText(globalCache.getRoleName());

        return root;
    }
}
