/*
 * Shows notes in a modal text field, either editable or read-only. The text and the editable flag
 * come from saved state when present, otherwise from the arguments written by newInstance.
 * onSaveInstanceState copies both back out of the arguments. When editable, the toolbar gets a
 * save action. Save hides the keyboard, passes the field's text to the listener and pops this
 * fragment.
 */
package com.lorlazo.android.timetracking.timecard;

import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lorlazo.android.nav.ModalFragment;
import com.lorlazo.android.nav.TopLevelNavFragment;
import com.lorlazo.android.util.ViewUtils;
import com.lorlazo.lorlazo_android.R;

public class NotesFragment extends ModalFragment {

    public final static String ARG_EDITABLE_NOTES = "Editable";
    public final static String ARG_NOTES = "Notes";

    private String mNotes;
    /**
     * Filled from getBoolean, so it is never null once onCreateModalView has run.
     */
    private Boolean mEditable;
    public NotesFragmentListener mListener;

    private TextInputEditText mNotesText;

    @Override
    public View onCreateModalView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notes, container, false);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.notes));

        if (savedInstanceState == null) {
            // On first creation the arguments are used instead. Both bundles use the same keys, so
            // the reads below work either way.
            savedInstanceState = getArguments();
        }

        mNotesText = view.findViewById(R.id.notes);

        mNotes = savedInstanceState.getString(NotesFragment.ARG_NOTES);
        mEditable = savedInstanceState.getBoolean(NotesFragment.ARG_EDITABLE_NOTES);

        // Only editable notes get the save menu; read-only notes have no way to call savePressed.
        if (mEditable) {
            setUpToolbar(toolbar);
        }

        setHasOptionsMenu(true);
        mNotesText.setText(mNotes);

        if (!mEditable) {
            // A null key listener stops typing, while the text stays on screen.
            mNotesText.setKeyListener(null);
        }

        return view;
    }

    /**
     * editable must not be null, because putBoolean unboxes it. The listener is held in a field
     * and is not restored with the arguments; after a recreation TimeCardFragment sets it again.
     */
    public static NotesFragment newInstance(NotesFragmentListener listener, String notes, Boolean editable) {
        NotesFragment fragment = new NotesFragment();
        Bundle args = new Bundle();
        // A literal "null" string is treated as empty notes
        if (TextUtils.equals(notes, "null")) {
            notes = "";
        }
        args.putString(ARG_NOTES, notes);
        args.putBoolean(ARG_EDITABLE_NOTES, editable);
        fragment.setArguments(args);
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the notes from the arguments, not the current contents of mNotesText, so this key
        // never holds unsaved edits.
        outState.putString(ARG_NOTES, getArguments().getString(ARG_NOTES));
        outState.putBoolean(ARG_EDITABLE_NOTES, getArguments().getBoolean(ARG_EDITABLE_NOTES));
    }

    private void setUpToolbar(Toolbar toolbar) {
        toolbar.inflateMenu(R.menu.notes_detail);
        toolbar.setOnMenuItemClickListener(
                new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        switch (id) {
                            case R.id.action_save:
                                savePressed();
                                // Save consumes the click; any other item returns false.
                                return true;
                        }
                        return false;
                    }
                });
    }

    private void savePressed() {
        // If the view has not been created, the listener is skipped, but the fragment is still
        // popped below.
        if (mNotesText != null) {
            ViewUtils.dismissKeyboard(getActivity());
            mListener.notesEntered(mNotesText.getEditableText().toString());
        }
        TopLevelNavFragment.findTopLevelNavFragment(this).popFragment();
    }

    public interface NotesFragmentListener {
        void notesEntered(String notes);
    }
}
