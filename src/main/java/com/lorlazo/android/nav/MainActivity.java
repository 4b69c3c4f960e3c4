/*
 * Hosts the signed-in main screen, where a bottom navigation bar switches among three containers,
 * one per entry in SCREENS. Each container is a TopLevelNavFragment, added under a tag built from
 * its index and afterwards only hidden or shown. The shown index lives in mShownStack, is saved
 * with the instance state and is read back in onCreate. Whenever the shown container changes, or
 * its views appear in onStart, its toolbar is made active. An authentication failure event sends
 * the user to login.
 */
package com.lorlazo.android.nav;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lorlazo.android.events.EventBus;
import com.lorlazo.android.events.OneWayEvents;
import com.lorlazo.android.management.ManagementFragment;
import com.lorlazo.android.settings.SettingsFragment;
import com.lorlazo.android.timetracking.TimeTrackerFragment;
import com.lorlazo.lorlazo_android.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The signed-in main screen. Each of the three top-level screens lives in its own
 * TopLevelNavFragment, created once and kept while the bottom navigation switches between them.
 */
public class MainActivity extends BaseActivity {

    /**
     * Each tag is this prefix plus the index into SCREENS; for example, the second screen's
     * container is found under the prefix followed by 1.
     */
    private static final String STACK_TAG_PREFIX = "MainActivity-stack-";
    private static final String KEY_SHOWN_STACK = "shown_stack";

    /**
     * Same order as the items of the main_navigation menu.
     */
    private static final Class<?>[] SCREENS = {
            TimeTrackerFragment.class, ManagementFragment.class, SettingsFragment.class};

    /**
     * Index into SCREENS of the container now shown; it is saved under KEY_SHOWN_STACK and read
     * back in onCreate.
     */
    private int mShownStack;
    /**
     * Runs when the action bar's home item is selected; setUpEventListener sets it.
     */
    private View.OnClickListener mUpListener;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BaseActivity has already sent a signed-out user to the login screen.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_main);
        // Registration happens only after the finishing check, which is why onDestroy checks
        // registration before unregistering.
        EventBus.getInstance().register(this);

        final BottomNavigationView navigation = findViewById(R.id.bottom_navigation);
        // Maps the selected item to its position by identity, so the menu order must match
        // SCREENS; returning true lets the bar show the item as selected.
        navigation.setOnNavigationItemSelectedListener(item -> {
            Menu menu = navigation.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i) == item) showStack(i);
            }
            return true;
        });
        // With no saved state the first screen is shown; after recreation the saved index is used,
        // and since super.onCreate has restored the tagged containers, showStack only shows or
        // hides them.
        showStack(savedInstanceState == null ? 0 : savedInstanceState.getInt(KEY_SHOWN_STACK));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The stacks' views exist only from here on, so the toolbar is set up now.
        activateShownToolbar();
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getInstance().isRegistered(this)) {
            EventBus.getInstance().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SHOWN_STACK, mShownStack);
    }

    /**
     * Switches screens in one transaction: every other container is hidden, and the chosen one is
     * added on first use or shown again. Example: showStack(1) on a first visit hides container 0,
     * adds a new container for ManagementFragment under the tag ending in 1, and skips container 2
     * if it does not exist yet.
     */
    private void showStack(int index) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        for (int i = 0; i < SCREENS.length; i++) {
            Fragment stack = manager.findFragmentByTag(STACK_TAG_PREFIX + i);
            if (i != index) {
                if (stack != null) transaction.hide(stack);
            } else if (stack == null) {
                // The cast holds because every SCREENS entry is a Fragment subclass.
                transaction.add(R.id.main_content,
                        TopLevelNavFragment.newInstance((Class<? extends Fragment>) SCREENS[i]),
                        STACK_TAG_PREFIX + i);
            } else {
                transaction.show(stack);
            }
        }
        // commitNow rather than commit, so the fragment can be found by tag when
        // activateShownToolbar runs just below.
        transaction.commitNow();
        mShownStack = index;
        // When called from onCreate the views do not exist yet, so this does nothing there and
        // onStart repeats it.
        activateShownToolbar();
    }

    @Nullable
    private TopLevelNavFragment getShownStack() {
        // Null when the container at mShownStack has not been added.
        return (TopLevelNavFragment) getSupportFragmentManager().findFragmentByTag(STACK_TAG_PREFIX + mShownStack);
    }

    private void activateShownToolbar() {
        TopLevelNavFragment stack = getShownStack();
        // setToolbarActive is called only once the container's view exists.
        if (stack != null && stack.getView() != null) {
            stack.setToolbarActive();
        }
    }

    /**
     * Shows the up arrow on the current action bar; pressing it runs the given listener.
     */
    public void setUpEventListener(View.OnClickListener listener) {
        mUpListener = listener;
        ActionBar actionBar = getSupportActionBar();
        // With no action bar the arrow is not shown, but the listener is still kept.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && mUpListener != null) {
            // The listener receives a null view, so it must not rely on its argument.
            mUpListener.onClick(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The shown stack gets the first chance: its top screen, then a pop.
        TopLevelNavFragment stack = getShownStack();
        // Falls back to the default back handling when there is no container or the container did
        // not consume the press.
        if (stack == null || !stack.onBackPress()) {
            super.onBackPressed();
        }
    }

    /**
     * MAIN delivery runs goToLogin on the UI thread even when the event is posted from a
     * background request.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAuthenticationFailed(OneWayEvents.AuthenticationFailedEvent event) {
        goToLogin();
    }
}
