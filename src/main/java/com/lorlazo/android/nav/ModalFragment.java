package com.lorlazo.android.nav;

import com.lorlazo.lorlazo_android.R;

/**
 * The layout id is final, so every subclass shares the frame and border handling of
 * ModalFragmentBaseClass.
 */
public abstract class ModalFragment extends ModalFragmentBaseClass {

    /**
     * Boolean argument that determines whether this modal has a dark or transparent border. Defaults to true.
     */
    public static String ARG_HAS_DARK_BORDERS = "Has_Dark_Borders";

    /**
     * Modal fragments use the shared modal frame layout; subclasses supply their content via onCreateModalView.
     */
    @Override
    public final int getLayoutResourceId() {
        return R.layout.fragment_modal;
    }

}
