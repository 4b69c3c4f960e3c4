package com.lorlazo.android.nav;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentHostCallback;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorlazo.lorlazo_android.R;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/**
 * Hosts one navigation stack in its child fragment manager. Each entry is tagged with the prefix
 * plus the depth at the time it was added, so tags run from 0 to n-1 and the top is n-1.
 */
public class TopLevelNavFragment extends Fragment {

    public static final String ARG_FRAGMENT_CLASS = "fragment_class";

    private static final String TAG = TopLevelNavFragment.class.getSimpleName();
    /**
     * Example: the root is "TopLevelNavFragment-0", and the first pushed screen is
     * "TopLevelNavFragment-1".
     */
    private static final String FRAGMENT_TAG_PREFIX = "TopLevelNavFragment-";

    private Class<? extends Fragment> mFragmentClass;

    public TopLevelNavFragment() {
        // fragment instantiation
    }

    /**
     * fragmentClass needs an accessible no-argument constructor, because the root is built with
     * Class.newInstance.
     */
    public static TopLevelNavFragment newInstance(Class<? extends Fragment> fragmentClass) {
        TopLevelNavFragment ret = new TopLevelNavFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_FRAGMENT_CLASS, fragmentClass);
        ret.setArguments(args);
        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When state was saved, the class comes from onSaveInstanceState rather than from the
        // arguments.
        if (savedInstanceState == null) {
            initFromArgs(getArguments());
        } else {
            initFromArgs(savedInstanceState);
        }
    }

    private void initFromArgs(Bundle args) {
        // args must be non-null, so create this fragment through newInstance. An absent or
        // non-Class value throws ClassCastException.
        Serializable tempClass = args.getSerializable(ARG_FRAGMENT_CLASS);
        if (tempClass instanceof Class) {
            mFragmentClass = (Class<Fragment>) tempClass;
        } else {
            throw new ClassCastException("Error casting ARG_FRAGMENT_CLASS argument to Class<Fragment>");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_top_level_nav, container, false);

        // The root is added only to an empty manager. A re-created view keeps the existing stack
        // instead of adding a second root.
        if (getNumFragments() == 0) {
            Fragment rootFragment;
            try {
                rootFragment = mFragmentClass.newInstance();
            } catch (java.lang.InstantiationException e) {
                throw new IllegalArgumentException("Exception instantiating Fragment " + mFragmentClass.getSimpleName(), e);
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException("Default zero argument constructor required to be accessible in " + mFragmentClass.getSimpleName(), e);
            }
            String tag = FRAGMENT_TAG_PREFIX + 0;
            getChildFragmentManager().beginTransaction().add(R.id.nav_stack_content_area, rootFragment, tag).commit();
            // Runs the add immediately so the root is in place and counted before anything is
            // pushed on top of it.
            getChildFragmentManager().executePendingTransactions();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(ARG_FRAGMENT_CLASS, mFragmentClass);
    }

    public void setToolbarActive() {
        // Flushes pending transactions so the top-fragment lookup sees the current stack.
        getChildFragmentManager().executePendingTransactions();
        setToolbarActive(getTopFullScreenFragment());
    }

    private void setToolbarActive(Fragment fragment) {
        if (fragment instanceof ToolbarFragment) {
            ((ToolbarFragment)fragment).setToolbarActive();
        }
    }

    /**
     * Traverses parent hierarchy until a TopLevelNav is found, and returns it. Throws runtime exception if not found.
     */
    public static TopLevelNavFragment findTopLevelNavFragment(Fragment fragment) {
        // The search starts at the parent, so a TopLevelNavFragment passed in never finds itself.
        Fragment currFragment = fragment.getParentFragment();
        while (currFragment != null && !(currFragment instanceof TopLevelNavFragment)) {
            currFragment = currFragment.getParentFragment();
        }

        if (currFragment == null) {
            throw new IllegalStateException("No TopLevelNavFragment found in hierarchy!");
        } else {
            return (TopLevelNavFragment) currFragment;
        }
    }

    /**
     * Adds a new full screen fragment to the top of the stack and displays it.
     * @param fragment The fragment to add to the stack.
     * @return the unique tag associated with the fragment. Can be used to re-retrieve the fragment via findFragmentByTag()
     */
    public String pushFragment(Fragment fragment) {

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Set before the operations below, as it applies only to operations recorded after it.
        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

        // detach all existing
        Iterable<Fragment> visibleFragments = getVisibleFragments();
        // Pushing requires at least one visible fragment, so an empty stack throws here.
        if (!visibleFragments.iterator().hasNext()) {
            throw new IllegalStateException("There should be a visible fragment at this point if we are pushing another one");
        } else {
            for (Fragment visibleFragment : visibleFragments) {
                // Detaching tears down the lower views but keeps those fragments in the manager.
                // They still count toward getNumFragments, and their tags stay valid.
                transaction.detach(visibleFragment);
            }
        }

        // The tag is computed before the add. With the root plus one pushed screen, the count is 2
        // and the new tag ends in "-2".
        String tag = FRAGMENT_TAG_PREFIX + getNumFragments();

        // add new fragment
        transaction.add(R.id.nav_stack_content_area, fragment, tag)
                .addToBackStack(null)
                .commit();
        // Runs the push now so the new view exists before its toolbar is activated. If the view is
        // not ready yet, ToolbarFragment defers the activation to onViewCreated.
        getChildFragmentManager().executePendingTransactions();

        setToolbarActive(fragment);

        return tag;
    }

    public boolean popFragment() {
        // Returns false when only the root remains, because the root was added without
        // addToBackStack.
        boolean itemsPopped = getChildFragmentManager().popBackStackImmediate();// popping detaches all existing and then attaches the next one down
        if (itemsPopped) {
            setToolbarActive();
        }
        return itemsPopped;
    }


    @Nullable
    private Fragment getTopFullScreenFragment() {
        Fragment topFragment = null;
        // Walks down from the top index, skipping DialogFragments, so the activity's toolbar
        // belongs to the topmost full-screen fragment. Returns null when there is none.
        int index = getNumFragments();

        // walk down stack until we hit a full screen (not dialog) fragment
        while (topFragment == null || topFragment instanceof DialogFragment) {
            index--;
            if (index < 0) {
                topFragment = null;
                break;
            }
            topFragment = getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_PREFIX + index);
        }

        return topFragment;
    }

    @Nullable
    public Fragment getTopFragment() {
        int numFragments = getNumFragments();
        // Assumes the top carries tag numFragments - 1, which holds only while tags stay
        // contiguous from 0.
        return numFragments > 0 ?
                getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_PREFIX + (numFragments - 1))
                : null;
    }

    private Iterable<Fragment> getVisibleFragments() {
        Set<Fragment> visibleFragments = new HashSet<>();
        for (Fragment candidate : getChildFragmentManager().getFragments()) {
            // Null slots are skipped, and detached fragments count as hidden.
            if (candidate != null && !candidate.isDetached()) visibleFragments.add(candidate);
        }
        return visibleFragments;
    }

    /**
     * Adds a DialogFragment to the top of the stack and displays it.
     * @return the unique tag associated with the fragment. Can be used to re-retrieve the fragment via findFragmentByTag()
     */
    public String pushDialogFragment(DialogFragment dialogFragment) {

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        // push one entry on the pop stack even though we dont add the fragment to the view
        transaction.addToBackStack(null);

        try {

            String tag = FRAGMENT_TAG_PREFIX + getNumFragments();
            // show() commits the transaction along with its back-stack entry, so Back dismisses
            // the dialog. The dialog is counted by getNumFragments afterwards.
            dialogFragment.show(transaction, tag);

            return tag;
        } catch (IllegalStateException e) {
            Log.e(TAG, "Dialog fragment shown after onSaveInstanceState: " + dialogFragment.getClass().getSimpleName(), e);
        }

        return null; // will only get here if there's an error
    }

    /**
     * Adds a new modal fragment to the top of the stack and displays it.
     * @param modalFragment The modalFragment to put on the stack
     * @return the unique tag associated with the fragment. Can be used to re-retrieve the fragment via findFragmentByTag()
     */
    public String pushModalFragment(ModalFragmentBaseClass modalFragment) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        // Fades instead of sliding. Nothing below is detached, so the previous screen stays
        // visible behind the modal's borders.
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        transaction.addToBackStack(null); // back button to close the modal

        String tag = FRAGMENT_TAG_PREFIX + getNumFragments();


        // add to transaction
        transaction.add(R.id.nav_stack_content_area, modalFragment, tag);

        // DEBUG: Check FragmentManager state
        try {
            Field mManagerField = transaction.getClass().getDeclaredField("mManager");
            mManagerField.setAccessible(true);
            FragmentManager mgr = (FragmentManager) mManagerField.get(transaction);
            if (mgr != getChildFragmentManager()) {
                Log.e(TAG, "ft.mManager != getChildFragmentManager()!");
            }
            FragmentHostCallback mHost;
            Field mHostField = mgr.getClass().getDeclaredField("mHost");
            mHostField.setAccessible(true);
            mHost = (FragmentHostCallback) mHostField.get(mgr);
            boolean mDestroyed;
            Field mDestroyedField = mgr.getClass().getDeclaredField("mDestroyed");
            mDestroyedField.setAccessible(true);
            mDestroyed = mDestroyedField.getBoolean(mgr);
            if (mHost == null) {
                Log.e(TAG, "ft.mManager.mHost == null! App will crash with IllegalStateException: Activity has been destroyed");
            }
            if (mDestroyed) {
                Log.e(TAG, "ft.mManager.mDestroyed == true! App will crash with IllegalStateException: Activity has been destroyed");
            }
            if (mHost == null || mDestroyed) {
                Log.d(TAG, "TopLevelNavFragment.mFragmentClass = " + mFragmentClass);
            }
        } catch (Exception e) {
            Log.w(TAG, "Reflection failed in debug code: " + e.getMessage(), e);
        }

        if (getActivity().isDestroyed()) {
            //can't commit a fragmentTransaction if the activity has been destroyed
            return null;
        }


        // Allows the modal to open even after state has been saved. Such a transaction is not kept
        // if the activity is re-created.
        transaction.commitAllowingStateLoss();
        getChildFragmentManager().executePendingTransactions();

        return tag;
    }


    /**
     * Counts the entries tagged 0, 1, 2... in the manager. Dialogs and detached fragments are
     * included (findFragmentByTag also finds detached ones, which getFragments no longer lists),
     * and that count is the depth used for tags.
     */
    private int getNumFragments() {
        int count = 0;
        while (getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_PREFIX + count) != null) {
            count++;
        }
        return count;
    }

    /**
     * The top fragment gets the first chance to handle Back; otherwise the last back-stack entry
     * is popped. Returns false when nothing was popped, leaving Back to the caller.
     */
    public boolean onBackPress() {
        boolean handledPop = false;
        Fragment curFragment = getTopFragment();
        if (curFragment != null) {
            if (curFragment instanceof OnBackPressListener) {
                handledPop = ((OnBackPressListener)curFragment).onBackPress();
            }
            if (!handledPop) {
                handledPop = popFragment();
            }
        }
        return handledPop;
    }

    public Fragment findFragmentByTag(String tag) {
        return getChildFragmentManager().findFragmentByTag(tag);
    }

    public static class ToolbarFragment extends Fragment {

        /**
         * Remembers a setToolbarActive request made before the view existed, so onViewCreated can
         * replay it.
         */
        private boolean mSetToolbarActive = false;

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            if (mSetToolbarActive) {
                setToolbarActive();
            }
        }

        /**
         * Override this method to do any custom toolbar initialization like setting an events listener.
         */
        public void setToolbarActive() {
            View v = getView();
            if (v != null) {
                // The host activity must be an AppCompatActivity, or this cast throws
                // ClassCastException.
                AppCompatActivity act = (AppCompatActivity) getActivity();
                act.setSupportActionBar(v.findViewById(R.id.toolbar));
                mSetToolbarActive = false;
            } else {
                mSetToolbarActive = true;
            }
        }

        /**
         * The view a Snackbar of this screen anchors to: the activity's main coordinator.
         */
        @Nullable
        public View getSnackbarView() {
            return getActivity().findViewById(R.id.main_content_coordinator);
        }

    }

    /**
     * Interface to be implemented by child fragments so that back events can be intercepted.
     */
    public interface OnBackPressListener {

        /**
         * Process back press.
         * @return true if the event was handled, false if the event should be processed by default.
         */
        boolean onBackPress();
    }

}
