package com.lorlazo.android.nav;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import com.lorlazo.lorlazo_android.R;

import static org.robolectric.Shadows.shadowOf;

/** Drives the main screen as a user would: bottom navigation, list rows, toolbar up button. */
public final class Screens {

    private Screens() { }

    /** The top screen of the stack the bottom navigation shows. */
    public static Fragment shown(MainActivity main) {
        idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof TopLevelNavFragment && !f.isHidden()) return ((TopLevelNavFragment) f).getTopFragment();
        }
        return null;
    }

    public static void tab(MainActivity main, int itemId) {
        main.findViewById(itemId).performClick();
        idle();
    }

    public static RecyclerView list(MainActivity main, int id) {
        RecyclerView list = shown(main).getView().findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    public static void clickRow(MainActivity main, int listId, int position) {
        list(main, listId).findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** Presses the navigation (up) button of the shown screen's toolbar. */
    public static void up(MainActivity main) {
        Toolbar toolbar = shown(main).getView().findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no up button");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
