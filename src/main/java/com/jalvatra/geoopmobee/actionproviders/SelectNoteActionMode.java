/*
 * Keeps the selected notes in a list, shows their count as the action mode's title and passes
 * every change to the listener. onCreateActionMode stores the mode, so a title update only shows
 * while a mode is active. addNote and removeNote change the list, call the listener and then
 * retitle. When the mode ends, the selection is emptied and the stored mode is dropped.
 */
package com.jalvatra.geoopmobee.actionproviders;

import androidx.fragment.app.FragmentActivity;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvatra.geoopmobee.api.v2.models.Note;

import java.util.ArrayList;
import java.util.List;

/**
 * The action mode of a selection of a job's notes: it counts the selected notes in its title and
 * tells its listener what was added, removed, and when the mode ends.
 */
public class SelectNoteActionMode implements ActionMode.Callback {

    public interface ISelectionActionModeListener {
        void onItemAdded(Object item);

        void onItemRemoved(Object item);

        void onClear();

        void onDestroyMode();
    }

    /**
     * addNote does no duplicate check, so adding the same note twice counts it twice.
     */
    private final List<Note> mNotes = new ArrayList<>();
    private ISelectionActionModeListener mListener;
    private ActionMode mMode;

    public SelectNoteActionMode(long jobId, FragmentActivity activity) {
    }

    public void setSelectionListener(ISelectionActionModeListener listener) {
        mListener = listener;
    }

    public void addNote(Note note) {
        mNotes.add(note);
        if (mListener != null) mListener.onItemAdded(note);
        updateTitle();
    }

    public void removeNote(Note note) {
        // Walking backwards keeps removals from shifting indices not yet visited; every note with
        // the same id goes, and the listener is told even if none matched.
        for (int i = mNotes.size() - 1; i >= 0; i--) {
            if (mNotes.get(i).getId() == note.getId()) mNotes.remove(i);
        }
        if (mListener != null) mListener.onItemRemoved(note);
        updateTitle();
    }

    /**
     * For example, three notes give the title "3 selected".
     */
    private void updateTitle() {
        if (mMode != null) mMode.setTitle(mNotes.size() + " selected");
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mMode = mode;
        updateTitle();
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells the action mode that the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // No action item is handled here, so every click returns false.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clearing mMode stops later add or remove calls from retitling a finished mode.
        mNotes.clear();
        mMode = null;
        if (mListener != null) mListener.onDestroyMode();
    }
}
