/*
 * Fragment that lets the user link the host activity's note to a quote note of the same kind (part
 * or time) on the same job. Each resume restarts a loader for QUOTE-status notes, and the link
 * control appears only when at least one quote exists. Choosing a quote copies its task, cost,
 * item code and id as parent onto the shared note. mSelfChange decides whether that change is
 * announced through the content resolver: loader results suppress the notification, while user
 * picks and broadcasts allow it. A receiver registered in onResume and removed in onPause
 * refreshes the note from the host on "/notes" broadcasts.
 */
package com.jalvatra.geoopmobee.notes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.jalvatra.geoopmobee.GeoopBroadcastReceiver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.loaders.NotesLoader;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;

import java.util.List;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class AssignToQuoteFragment extends RoboSherlockFragment implements LoaderManager.LoaderCallbacks<List<Note>>,
        View.OnClickListener {
    /**
     * Fixed id, so each restartLoader call replaces the same loader instead of adding a new one.
     */
    private static final int LOADER_ID = -1823918303;

    private List<Note> mQuotesList;
    private QuotesSelectionAdapter adapter;
    /**
     * True only when fillData runs because of a finished load, which keeps setQuote from notifying
     * the note URI.
     */
    private boolean mSelfChange;
    private Note mNote;
    private INoteFragment mParent;

    @InjectView(R.id.assign_to_quote)
    private TextView assignToQuote;

    private void fillData() {
        if (mNote != null) {
            if (mQuotesList != null && mQuotesList.size() > 0) {
                assignToQuote.setVisibility(View.VISIBLE);
                assignToQuote.setEnabled(true);
                assignToQuote.setOnClickListener(this);
                // The index is checked against the current list, because a restored or stale
                // selection may point past a shorter reload.
                if (selectedQuote > -1 && selectedQuote < mQuotesList.size()) {
                    setQuote(mQuotesList.get(selectedQuote));
                } else {
                    assignToQuote.setText(R.string.assign_to_quote);
                }
            } else {
                assignToQuote.setVisibility(View.GONE);
            }
        }
    }

    private void initLoader() {
        if (mNote != null) {
            getLoaderManager().restartLoader(LOADER_ID, null, this);
        }
    }

    public static AssignToQuoteFragment newInstance() {
        AssignToQuoteFragment fragment = new AssignToQuoteFragment();
        return fragment;
    }

    private void setQuote(Note s) {
        // The note's invoice flag is set to the opposite of the quote's invoiced state.
        mNote.setInvoice(!s.isInvoiced());
        mNote.setTask(s.getTask());
        mNote.setUnitCost(s.getUnitCost());
        mNote.setItemCode(s.getItemCode());
        mNote.setParentId(s.getId());
        assignToQuote.setText(s.getDescription());
        if (!mSelfChange) {
            getActivity().getContentResolver().notifyChange(DefaultContract.Note.buildNoteIdUri(mNote.getId()), null);
            mSelfChange = false;
        }

    }

    /**
     * -1 means no selection. The value is saved under "selected_quote" so it survives recreation.
     */
    private int selectedQuote = -1;

    private void showQuotesSelection() {
        // The adapter is built once from the list current at that time; later loads reach it
        // through changeItems.
        if (adapter == null) {
            adapter = new QuotesSelectionAdapter(getActivity(), mQuotesList);
        }
        if (mQuotesList == null){
            initLoader();
        }
        new AlertDialog.Builder(getActivity()).setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // which is an adapter position, and changeItems keeps the adapter in the same
                    // order as mQuotesList.
                    selectedQuote = which;
                    mSelfChange = false;
                    fillData();
                } catch (Exception e) {
                    Ln.e(e);
                }
            }
        }).show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            selectedQuote = savedInstanceState.getInt("selected_quote", -1);
        }
        // The host activity must implement INoteFragment; the note object is shared with it, not
        // held separately.
        mParent = (INoteFragment) getActivity();
        mNote = mParent.getNote();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.assign_to_quote:
                showQuotesSelection();
                break;
        }
    }

    @Override
    public Loader<List<Note>> onCreateLoader(int loader, Bundle arguments) {
        // Any type other than PART is queried as "time"; for a part note the selection becomes
        // "note_type = 'part' AND status = 'QUOTE'".
        String noteType = mNote.getNoteType().equals(Note.NoteType.PART.toString()) ? "part" : "time";
        String selection = "note_type = '" + noteType + "' AND " + "status"
                + " = 'QUOTE'";
        return new NotesLoader(getActivity(), mNote.getJob(), selection);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.assign_to_quote_fragment, container, false);
    }

    @Override
    public void onLoaderReset(Loader<List<Note>> loader) {
        // Clearing the list makes fillData hide the control until the next load.
        mQuotesList = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register call in onResume, so the receiver is active only while the
        // fragment is resumed.
        getActivity().unregisterReceiver(mNoteChangedReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        initLoader();
        GeoopBroadcastReceiver.register(getActivity(), "/notes", mNoteChangedReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_quote", selectedQuote);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The control stays hidden until a load with at least one quote makes fillData show it.
        assignToQuote.setVisibility(View.GONE);
    }

    private final GeoopBroadcastReceiver mNoteChangedReceiver = new GeoopBroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            mNote = mParent.getNote();
            // A broadcast counts as an outside change, so reapplying the selection may notify the
            // note URI.
            mSelfChange = false;
            fillData();
        }
    };

    @Override
    public void onLoadFinished(Loader<List<Note>> loader, List<Note> data) {
        mQuotesList = data;
        if (adapter != null) {
            // Only an adapter that already exists is updated; otherwise showQuotesSelection builds
            // one from mQuotesList.
            adapter.changeItems(data);
        }
        mSelfChange = true;
        fillData();
    }

    public static class QuotesSelectionAdapter extends ArrayAdapter<Note> {
        public QuotesSelectionAdapter(Context context, List<Note> objects) {
            super(context, kLayoutId, objects);
            _inflater = LayoutInflater.from(context);
        }

        public void changeItems(List<Note> data) {
            // Turning notifications off while clearing and adding, then calling
            // notifyDataSetChanged once, gives a single refresh per reload.
            setNotifyOnChange(false);
            clear();
            for (Note note : data) {
                add(note);
            }
            setNotifyOnChange(true);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Note item = getItem(position);
            ViewHolder holder = null;
            // New rows get a holder stored in the view's tag, and recycled rows fetch it back.
            if (convertView == null) {
                convertView = _inflater.inflate(kLayoutId, parent, false);
                holder = new ViewHolder(convertView);
            } else {
                holder = ViewHolder.getViewHolder(convertView);
            }
            holder._itemCode.setText(item.getItemCode());
            holder._description.setText(item.getDescription());
            return convertView;
        }

        public static class ViewHolder {
            private ViewHolder(View v) {
                _itemCode = (TextView) v.findViewById(R.id.item_code);
                _description = (TextView) v.findViewById(R.id.description);
                v.setTag(this);
            }

            private static ViewHolder getViewHolder(View v) {
                return (ViewHolder) v.getTag();
            }

            private TextView _itemCode;
            private TextView _description;
        }

        private static final int kLayoutId = R.layout.quote_selection_adapter;
        private final LayoutInflater _inflater;
    }


}
