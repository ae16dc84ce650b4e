/*
 * Shows a job's charges (its other payments plus its part and time notes) in an expandable list
 * inside NotePaymentActivity, loaded through a ChargeLoader whose query depends on the parent's
 * note filter and current note. The loader is initialised once the activity exists and is
 * restarted by a content observer that is registered with both the content resolver and the parent
 * activity in onResume and unregistered in onPause. When the loader yields nothing, a
 * RetrieveNotesAction fetches notes remotely, and its state picks between the progress spinner and
 * a message; pull-to-refresh dispatches the same action. A tap opens a note in an editor activity,
 * while a long press starts an action mode in which taps toggle notes in a selection list shared
 * with the adapter.
 */
package com.jalvatra.geoopmobee.notes;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.actionproviders.SelectNoteActionMode;
import com.jalvatra.geoopmobee.api.v2.loaders.ChargeLoader;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultFactory;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.BaseAction;
import com.jalvatra.geoopmobee.api.v2.service.BaseActionResult;
import com.jalvatra.geoopmobee.api.v2.service.PagedActionResult;
import com.jalvatra.geoopmobee.api.v2.service.notes.RetrieveNotesAction;
import com.jalvatra.geoopmobee.notes.adapters.JobQuotesAdapter;
import com.jalvatra.geoopmobee.notes.edit.NoteEditActivity;
import com.jalvatra.geoopmobee.utils.PullToRefreshUtils;
import com.solvolix.android.ui.PullToRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

/**
 * The host must be a NotePaymentActivity (cast in onAttach and onCreateLoader) and a
 * SherlockFragmentActivity (cast when starting the action mode), or a ClassCastException is
 * thrown.
 */
public class NotePaymentListFragment extends RoboSherlockFragment implements LoaderManager.LoaderCallbacks<List<Note>>, ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener, PullToRefreshView.OnRefreshListener, SelectNoteActionMode.ISelectionActionModeListener, AdapterView.OnItemLongClickListener, View.OnTouchListener, BaseAction.IBaseActionCompleted {

    @InjectView(R.id.list)
    private ExpandableListView listView;
    @InjectView(R.id.no_notes)
    private TextView noQuotes;
    private JobQuotesAdapter mQuotesAdapter;
    @InjectView(R.id.notes_pull_to_refresh)
    private PullToRefreshView mQuotesPullToRefresh;
    @InjectView(R.id.progress_container)
    private View progressContainer;
    @InjectView(R.id.empty)
    private View empty;
    /**
     * Set from the arguments in onAttach, then overwritten by saved state in onCreate (which runs
     * later), and re-read from the parent on each content change.
     */
    private Job mJob;
    private ActionMode mMode;
    /**
     * A value of 0 restricts part and time charges to invoiced ones in onCreateLoader.
     */
    private int mNoteFilter;
    private NotePaymentActivity mParent;
    private SelectNoteActionMode mQuoteAction;
    private boolean mSelectionMode;
    /**
     * Handed to the adapter in onViewCreated, so adding, removing or clearing entries here changes
     * which rows the adapter treats as selected.
     */
    private final ArrayList<Note> mSelectionList = new ArrayList<>();
    /**
     * Posts to the main looper so onChange can touch the loader manager and fragment state on the
     * UI thread.
     */
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            // The loader manager and mParent are only usable while the fragment is attached.
            if (isAdded()) {
                mNoteFilter = mParent.getNoteFilter();
                mJob = mParent.getJob();
                // Restarting rather than reusing the loader makes onCreateLoader rebuild the query
                // with the freshly read filter and job.
                getLoaderManager().restartLoader(R.layout.note_payment_list_fragment, null, NotePaymentListFragment.this);
            }
        }
    };
    /**
     * Guards fillData and onLoadFinished, which need the injected views and the adapter created in
     * onViewCreated.
     */
    private boolean mViewCreated;
    /**
     * Null means no remote fetch has been dispatched yet; onLoadFinished reads its state to decide
     * what to show when the list is empty.
     */
    private RetrieveNotesAction retrieveNotesService;

    /**
     * Toggles a note in the selection: it is added and highlighted if no selected note shares its
     * id, otherwise removed and unhighlighted.
     */
    private void addNoteToAction(Note parentNote, View view) {
        Note copy = DefaultFactory.copy(Note.class, parentNote);
        if (!isNoteInList(copy)) {
            mSelectionList.add(copy);
            mQuoteAction.addNote(copy);
            view.setSelected(true);
            view.setBackgroundResource(R.drawable.list_selector_focused);
        } else {
            mSelectionList.remove(copy);
            mQuoteAction.removeNote(copy);
            view.setSelected(false);
            view.setBackgroundResource(R.drawable.list_selector);
        }
        // Deselecting the last note ends the action mode and resets selection state, so the next
        // long press builds a new SelectNoteActionMode.
        if (mSelectionList.size() == 0) {
            mMode.finish();
            mSelectionMode = false;
            mQuoteAction = null;
        }
    }

    /**
     * Marks the already-initialised loader's content as changed so it reloads; onActivityCreated
     * runs before onResume, so the loader exists when onResume calls this.
     */
    private void fillData() {
        if (mJob != null && mViewCreated) {
            Loader loader = getLoaderManager().getLoader(R.layout.note_payment_list_fragment);
            loader.onContentChanged();
        }
    }

    /**
     * Membership is by id, so two distinct copies of the same note count as equal.
     */
    private boolean isNoteInList(Note copy) {
        for (Note note : mSelectionList) {
            if (note.getId() == copy.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The job travels as a serialized string under "job_data", read back in onAttach.
     */
    public static NotePaymentListFragment newInstance(Job job) {
        Bundle arguments = new Bundle();
        arguments.putString("job_data", DefaultFactory.serialize(job));
        NotePaymentListFragment fragment = new NotePaymentListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * A null note from the adapter is ignored; in selection mode a tap toggles selection instead
     * of opening the note.
     */
    private void openNote(Note note, View view) {
        if (note != null) {
            if (mSelectionMode) {
                addNoteToAction(note, view);
            } else {
                // Payment notes open another NotePaymentActivity; any other note type opens
                // NoteEditActivity.
                Class activity = note.getNoteTypeEnumerated() == Note.NoteType.PAYMENT ? NotePaymentActivity.class : NoteEditActivity.class;
                Intent intent = new Intent(getActivity(), activity);
                Bundle bundle = new Bundle();
                // The same serialized note, job and client strings are put both in nested bundles
                // and as flat extras under several keys.
                String noteData = DefaultFactory.serialize(note);
                bundle.putString("note_data", noteData);
                intent.putExtra("note", bundle);
                intent.putExtra("note_data", noteData);
                Bundle jbundle = new Bundle();
                String jobData = DefaultFactory.serialize(mJob);
                jbundle.putString("job_data", jobData);
                intent.putExtra("job", jbundle);
                intent.putExtra("job_data", jobData);
                int mode = 0;
                intent.putExtra("mode", mode);
                Bundle cbundle = new Bundle();
                String clientData = DefaultFactory.serialize(mJob.getClient());
                cbundle.putString("client_Data", clientData);
                intent.putExtra("customer", cbundle);
                // Unlike "client_data", this "client_Data" extra holds the bundle rather than the
                // string.
                intent.putExtra("client_Data", cbundle);
                intent.putExtra("client_data", clientData);
                // Request code is 1 (mode 0 plus one).
                startActivityForResult(intent, mode + 1);
            }
        }
    }

    /**
     * Keeps at most one remote fetch running: a new action is created only when none exists or the
     * previous one is no longer executing. Requires mJob to be set; completion arrives in
     * onBaseActionCompleted.
     */
    private void refreshNotes() {
        if (retrieveNotesService == null || !retrieveNotesService.isExecuting()) {
            retrieveNotesService = new RetrieveNotesAction(mJob.getId());
            retrieveNotesService.setBaseActionCompletedListener(this);
            retrieveNotesService.dispatchAction();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The layout resource id serves as the loader id; fillData and the observer use the same
        // key.
        getLoaderManager().initLoader(R.layout.note_payment_list_fragment, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getArguments() != null) {
            mJob = DefaultFactory.deserialize(getArguments().getString("job_data"), Job.class);
        }
        mParent = (NotePaymentActivity) getActivity();
        mNoteFilter = mParent.getNoteFilter();
    }

    @Override
    public void onBaseActionCompleted(BaseAction action, BaseActionResult result) {
        if (isAdded()) {
            PagedActionResult paged = (PagedActionResult) result;
            ActionPageResult firstPageResult = paged.getFirstPageResult();
            String msg = "";
            if (firstPageResult == null) {
                mQuotesPullToRefresh.refreshCompleted(getActivity().getResources().getDrawable(R.drawable.ic_action_done), "Notes refreshed", 2000L);
                msg = getActivity().getString(R.string.job_details_no_notes);
            } else if (firstPageResult.getCode().intValue() == 0) {
                mQuotesPullToRefresh.refreshCompleted(null, "", 0L);
            } else {
                msg = getActivity().getResources().getString(R.string.job_details_no_notes_problem);
                mQuotesPullToRefresh.refreshCompleted(getActivity().getResources().getDrawable(R.drawable.ic_action_done), firstPageResult.getMessage(), 2000L);
            }
            noQuotes.setText(msg);
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i2, long l) {
        openNote(mQuotesAdapter.getChild(i, i2), view);
        // Returning true consumes the click so the group does not also expand or collapse.
        return true;
    }

    @Override
    public void onClear() {
        mSelectionMode = false;
        mSelectionList.clear();
        mQuotesAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so fields such as the selection list and the
        // running fetch survive; the saved job is used only when the fragment is recreated.
        setRetainInstance(true);
        if (savedInstanceState != null) {
            mJob = DefaultFactory.deserialize(savedInstanceState.getString("job_data"), Job.class);
        }
    }

    @Override
    public Loader<List<Note>> onCreateLoader(int i, Bundle bundle) {
        long id = mJob.getId();
        // Example: filter 0 and current note id 42 give "((note_type = 'payment' AND id != 42) OR
        // ((note_type='part' OR note_type='time') AND (invoice = 1)))"; any other filter drops the
        // invoice clause. The parent must have a current note.
        String invoice = mNoteFilter == 0 ? " AND (invoice = 1)" : "";
        // Other payments of the job, plus its part and time charges (invoiced ones only when filtered)
        String where = "((note_type = 'payment' AND id != " + ((NotePaymentActivity) getActivity()).getNote().getId() + ") OR ((note_type='part' OR note_type='time')" + invoice + "))";
        // Newest first by start time; the job id is passed to the loader separately from the where
        // clause.
        String order = "time_start DESC";
        return new ChargeLoader(getActivity(), id, where, order);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.note_payment_list_fragment, container, false);
    }

    @Override
    public void onDestroyMode() {
        onClear();
        mQuoteAction = null;
    }

    @Override
    public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
        openNote(mQuotesAdapter.getGroup(i), view);
        return true;
    }

    @Override
    public void onItemAdded(Object item) {
        Ln.d("onItemAdded - item: " + item);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
        if (!mSelectionMode) {
            mSelectionMode = true;
            if (mQuoteAction == null) {
                mQuoteAction = new SelectNoteActionMode(mJob.getId(), getActivity());
                mQuoteAction.setSelectionListener(this);
                mMode = ((SherlockFragmentActivity) getActivity()).startActionMode(mQuoteAction);
            }
            Note note = null;
            // pos counts flat rows including expanded children; converting to a packed position
            // tells group rows from child rows.
            long elpos = listView.getExpandableListPosition(pos);
            if (ExpandableListView.getPackedPositionType(elpos) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                int groupPosition = ExpandableListView.getPackedPositionGroup(elpos);
                note = mQuotesAdapter.getGroup(groupPosition);
            } else if (ExpandableListView.getPackedPositionType(elpos) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                int groupPosition = ExpandableListView.getPackedPositionGroup(elpos);
                int childPosition = ExpandableListView.getPackedPositionChild(elpos);
                note = mQuotesAdapter.getChild(groupPosition, childPosition);
            }
            if (note != null) {
                addNoteToAction(note, view);
            }
        } else {
            mMode.finish();
        }
        return true;
    }

    @Override
    public void onItemRemoved(Object object) {
        Ln.d("onItemRemoved - item: " + object);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering from both places mirrors onResume; finishing any action mode keeps
        // selection from persisting while paused.
        getActivity().getContentResolver().unregisterContentObserver(observer);
        if (mMode != null)
            mMode.finish();
        mParent.unregisterContentObserver(observer);
    }

    @Override
    public void onRefresh() {
        refreshNotes();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Descendant notifications are enabled, so a change to any URI under the note content URI
        // triggers a reload.
        getActivity().getContentResolver().registerContentObserver(DefaultContract.Note.CONTENT_URI, true, observer);
        mParent.registerContentObserver(observer);
        // Reloads on every resume, not only on content changes.
        fillData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key the arguments use, read back in onCreate.
        outState.putString("job_data", DefaultFactory.serialize(mJob));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The pull-to-refresh helper decides whether the touch is consumed.
        return PullToRefreshUtils.onTouch(v, event, mQuotesPullToRefresh);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mViewCreated = true;
        mQuotesPullToRefresh.setOnRefreshListener(this);
        mQuotesAdapter = new JobQuotesAdapter(getActivity(), new ArrayList<Note>(), new HashMap<>());
        mQuotesAdapter.setSelectedNotes(mSelectionList);
        listView.setAdapter(mQuotesAdapter);
        listView.setVisibility(View.GONE);
        listView.setOnGroupClickListener(this);
        listView.setOnChildClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setOnTouchListener(this);
        progressContainer.setVisibility(View.VISIBLE);
        noQuotes.setVisibility(View.GONE);
        empty.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadFinished(Loader<List<Note>> listLoader, List<Note> notes) {
        if (!mViewCreated) {
            return;
        }
        if (notes != null && notes.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            empty.setVisibility(View.GONE);
            mQuotesAdapter.changeGroupData(notes);
            mQuotesAdapter.notifyDataSetChanged();
        } else {
            listView.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
            if (retrieveNotesService == null) {
                refreshNotes();
                progressContainer.setVisibility(View.VISIBLE);
                noQuotes.setVisibility(View.GONE);
            } else if (retrieveNotesService.isExecuting()) {
                progressContainer.setVisibility(View.VISIBLE);
                noQuotes.setVisibility(View.GONE);
            } else if (!retrieveNotesService.isSuccessful()) {
                progressContainer.setVisibility(View.GONE);
                noQuotes.setVisibility(View.VISIBLE);
                noQuotes.setText(R.string.job_details_no_notes_problem);
            } else if (retrieveNotesService.isFinished()) {
                progressContainer.setVisibility(View.GONE);
                noQuotes.setVisibility(View.VISIBLE);
                noQuotes.setText(R.string.payment_no_invoiceable_actuals);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Note>> listLoader) {

    }
}
