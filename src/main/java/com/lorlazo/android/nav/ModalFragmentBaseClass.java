/*
 * Builds every modal as a frame layout that wraps a subclass's content view. A close icon on the
 * content's toolbar and four surrounding border strips route taps to the enclosing
 * TopLevelNavFragment's onBackPress. Two overridable flags, hasBorderBackPressEvents and
 * hasDarkBorders, decide whether the borders respond to taps and whether they are dark or
 * transparent.
 */
package com.lorlazo.android.nav;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lorlazo.lorlazo_android.R;

import java.util.ArrayList;

public abstract class ModalFragmentBaseClass extends Fragment {

    /**
     * A package-private constructor means only classes in this package, such as ModalFragment, can
     * extend this class directly.
     */
    ModalFragmentBaseClass() {}

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResourceId(), container, false);
        LinearLayout modalContainer = view.findViewById(R.id.modal_fragment_content);
        // The returned content view must contain a view with id toolbar. Otherwise findViewById
        // gives null and setNavigationIcon below throws a NullPointerException.
        View modalView = onCreateModalView(inflater, container, savedInstanceState);
        modalContainer.addView(modalView);
        Toolbar toolbar = modalView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_clear_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Throws IllegalStateException if this modal has no ancestor TopLevelNavFragment.
                TopLevelNavFragment.findTopLevelNavFragment(ModalFragmentBaseClass.this).onBackPress();
            }
        });
        LinearLayout top = view.findViewById(R.id.top);
        LinearLayout bottom = view.findViewById(R.id.bottom);
        LinearLayout middle_Left = view.findViewById(R.id.middle_left);
        LinearLayout middle_Right = view.findViewById(R.id.middle_right);


        ArrayList<LinearLayout> linearLayouts = new ArrayList<>();

        //add outline layouts to an arraylist of linear layouts for easy manipulation
        linearLayouts.add(top);
        linearLayouts.add(bottom);
        linearLayouts.add(middle_Left);
        linearLayouts.add(middle_Right);

        // The default is true, so tapping any of the four strips around the content closes the
        // modal like the back key.
        if (hasBorderBackPressEvents()) {
            for (LinearLayout l : linearLayouts) {
                l.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TopLevelNavFragment tln = TopLevelNavFragment.findTopLevelNavFragment(ModalFragmentBaseClass.this);
                        tln.onBackPress();
                    }
                });
            }
        }
        // Transparent borders keep any click listeners set above, so a see-through border can
        // still close the modal.
        if(!hasDarkBorders()) {
            for (LinearLayout l : linearLayouts) {
                l.setBackgroundResource(android.R.color.transparent);
            }
        }
        return view;
    }

    public abstract View onCreateModalView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);



    /**
     * The layout must contain modal_fragment_content plus the top, bottom, middle_left and
     * middle_right LinearLayouts looked up in onCreateView.
     */
    abstract public int getLayoutResourceId();

    /**
     * Returns true if the border around the content region of the modal causes the back press event to fire.
     */
    public boolean hasBorderBackPressEvents() { return true; }

    /**
     * Returns whether the borders around the modal are dark or transparent. Defaults to true
     */
    public boolean hasDarkBorders() { return true; }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


}
