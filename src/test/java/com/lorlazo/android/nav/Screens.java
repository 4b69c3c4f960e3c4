/*
 * Test helpers that drive MainActivity as a user would. shown finds the non-hidden
 * TopLevelNavFragment among the activity's fragments and returns its top screen. list, rows and
 * clickRow measure and lay out a RecyclerView in that screen so its view holders exist, then read
 * or click them. Each public helper idles the main looper, either through shown or after a click,
 * so navigation posted to it has completed.
 */
package com.lorlazo.android.nav;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorlazo.lorlazo_android.R;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Drives the main screen as a user would: bottom navigation, list rows, toolbar up button. */
public final class Screens {

    private Screens() { }

    /** The top screen of the stack the bottom navigation shows. */
    public static Fragment shown(MainActivity main) {
        // Idles first so pending fragment transactions are applied; returns null when no
        // non-hidden top-level stack is found.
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
        // Measures exactly at 480 by 20000 pixels and then lays out, so view holders are bound for
        // the rows that fit in that height.
        RecyclerView list = shown(main).getView().findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        return list;
    }

    public static void clickRow(MainActivity main, int listId, int position) {
        list(main, listId).findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** Texts of the given view in each row, in order. */
    public static List<String> rows(MainActivity main, int listId, int textId) {
        RecyclerView list = list(main, listId);
        List<String> texts = new ArrayList<>();
        // Throws if a row has no laid-out view holder or the holder has no TextView with textId.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** Presses the navigation (up) button of the shown screen's toolbar. */
    public static void up(MainActivity main) {
        Toolbar toolbar = shown(main).getView().findViewById(R.id.toolbar);
        // The up button is taken to be the first ImageButton child of the toolbar; with none, the
        // helper fails the test.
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
