/*
 * Shows a job's charges as an expandable list: groups are top-level time, part and payment notes,
 * and each expanded group loads its own time and part children. setJob and setQuote store state
 * and call restartLoaders. That restarts a summary loader, which feeds bindSummary, and a group
 * loader, which feeds fillData; fillData then reloads children for the positions still expanded. A
 * content observer on the note URI, live between onResume and onPause, restarts the loaders
 * whenever notes change. Refreshes go through the parent JobDetailsWorkerFragment, and
 * onBaseActionCompleted reports the outcome on the pull-to-refresh view and reloads.
 */
package com.jalvatra.geoopmobee.jobs;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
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

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.actionproviders.SelectNoteActionMode;
import com.jalvatra.geoopmobee.api.v2.loaders.ChargeLoader;
import com.jalvatra.geoopmobee.api.v2.loaders.ChargesSummaryLoader;
import com.jalvatra.geoopmobee.api.v2.models.ChargesSummary;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.models.LoggedUser;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultFactory;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.BaseAction;
import com.jalvatra.geoopmobee.api.v2.service.BaseActionResult;
import com.jalvatra.geoopmobee.api.v2.service.PagedActionResult;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.dialogs.DialogUtils;
import com.jalvatra.geoopmobee.job.adapter.OnAddActualListener;
import com.jalvatra.geoopmobee.job.adapter.OnExpandGroupListener;
import com.jalvatra.geoopmobee.notes.AddActualDialogFragment;
import com.jalvatra.geoopmobee.notes.NotePaymentActivity;
import com.jalvatra.geoopmobee.notes.adapters.JobQuotesAdapter;
import com.jalvatra.geoopmobee.notes.edit.NoteEditActivity;
import com.jalvatra.geoopmobee.notes.geopay.NoteGeoPayActivity;
import com.jalvatra.geoopmobee.utils.PullToRefreshUtils;
import com.jalvatra.geoopmobee.utils.UIUtil;
import com.solvolix.android.ui.PullToRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class JobChargesFragment extends RoboSherlockFragment implements
        PullToRefreshView.OnRefreshListener,
        AdapterView.OnItemClickListener,
        SelectNoteActionMode.ISelectionActionModeListener,
        View.OnTouchListener,
        ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnChildClickListener,
        BaseAction.IBaseActionCompleted,
        OnExpandGroupListener, OnAddActualListener {

    /**
     * Request code for every editor this fragment starts, whether a group, a child or the summary
     * footer opened it.
     */
    private static final int SUB_ACTIVITY_EDIT_NOTE = 1;

    @InjectView(R.id.notes_pull_to_refresh)
    private PullToRefreshView mQuotesPullToRefresh;

    @InjectView(R.id.list)
    private ExpandableListView listView;

    @InjectView(R.id.no_notes)
    private TextView noQuotes;

    @InjectView(R.id.empty)
    private View empty;

    @InjectView(R.id.progress_container)
    private View progressContainer;

    @InjectView(R.id.rate_header)
    private View rateHeader;

    @InjectView(R.id.total_header)
    private View totalHeader;

    /**
     * Footer shown instead of the summary when the summary holds an invalid value; like the
     * summary it is attached only for users who may view rates.
     */
    private View unavailable;

    /**
     * Summary footer, inflated in onViewCreated; it is null before then, which bindSummary checks
     * before doing anything.
     */
    private View summary;

    private Job mJob;

    /**
     * When set, the list shows only this quote's DEFAULT-status time and part children, and
     * bindSummary drops both footers.
     */
    private Note mQuote;

    private JobQuotesAdapter mQuotesAdapter;

    /**
     * Handed to the adapter in onViewCreated, so clearing it and notifying the adapter is how
     * onClear deselects rows.
     */
    private final ArrayList<Note> mSelectionList = new ArrayList<Note>();

    /**
     * Uses a main-looper handler so restartLoaders and the view changes it causes run on the UI
     * thread.
     */
    private ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            restartLoaders();
        }
    };

    /**
     * Returns early when the footers were never inflated or the user lacks view-rates permission,
     * which matches onViewCreated attaching footers only in that case; a null summary hides the
     * footer instead of filling it.
     */
    private void bindSummary(ChargesSummary summary) {
        try {
            LoggedUser lu = GeoopSession.getInstance().getLoggedUser();
            boolean hasViewRates = lu.isHasViewRates();
            if (this.summary == null || !hasViewRates) {
                return;
            }

            // Decides whether a quotes row appears in both columns and which header string lines
            // up with them.
            boolean enabled = lu.isHasQuoteEnabled();

            if (mQuote != null) {
                listView.removeFooterView(this.summary);
                listView.removeFooterView(unavailable);

            } else {

                if (summary != null) {

                    // Removing a footer detaches it from the list, and only onViewCreated adds
                    // footers, so the removed one stays gone for the life of this view.
                    if (summary.hasInvalidValue()) {
                        unavailable.setVisibility(View.VISIBLE);
                        listView.removeFooterView(this.summary);
                    } else {
                        this.summary.setVisibility(View.VISIBLE);
                        listView.removeFooterView(unavailable);
                    }

                    // The footer has three newline-separated text columns whose rows must line up:
                    // headers, sub totals and totals.
                    TextView subTotals = (TextView) this.summary.findViewById(R.id.sub_totals);
                    TextView totals = (TextView) this.summary.findViewById(R.id.totals);
                    TextView headers = (TextView) this.summary.findViewById(R.id.headers);

                    float payments = summary.getPaymentsTotal();
                    float invoice = summary.getInvoiceTotal();

                    // With quotes enabled the sub-total column has four rows (label, costs,
                    // quotes, invoice); without them it has three.
                    StringBuilder sb = new StringBuilder();
                    sb.append("SUB TOTAL \n");
                    sb.append(summary.getFormattedCostsSubTotal());

                    if (enabled) {
                        sb.append("\n");
                        sb.append(summary.getFormattedQuotesSubTotal());
                        headers.setText(R.string.quotes_summary_headers);
                    } else {
                        headers.setText(R.string.quotes_summary_headers_no_quotes);
                    }

                    sb.append("\n");
                    sb.append(summary.getFormattedInvoiceSubTotal());

                    subTotals.setText(sb.toString());
                    // Empties the builder so it can be reused for the totals column.
                    sb.delete(0, sb.length());

                    // Totals add a payments row and a remaining row after the invoice, so this
                    // column has two more rows than the sub totals.
                    sb.append("TOTAL \n");
                    sb.append(summary.getFormattedCostsTotal());

                    if (enabled) {
                        sb.append("\n");
                        sb.append(summary.getFormattedQuotesTotal());
                    }

                    sb.append("\n");
                    sb.append(summary.getFormattedInvoiceTotal());
                    sb.append("\n");
                    sb.append(summary.getFormattedPaymentsTotal());
                    sb.append("\n");

                    // Invoice 250.00 with payments 100.50 gives 149.50; the English locale keeps a
                    // dot as the decimal separator whatever the device locale is.
                    float remaining = invoice - payments;

                    String formattedRemaining = String.format(Locale.ENGLISH, "%.2f", remaining);
                    sb.append(formattedRemaining);

                    totals.setText(sb.toString());

                } else {
                    this.summary.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            // Any failure, including a null logged user, is logged and leaves the footer as it
            // was.
            Ln.e(e);
        }
    }

    /**
     * Binds the group rows and then decides what the empty area shows. INVISIBLE rather than GONE
     * keeps the header space when rates are hidden.
     */
    private void fillData(List<Note> quotes) {
        try {
            if (mJob != null) {
                GeoopSession gs = GeoopSession.getInstance();
                LoggedUser lu = gs.getLoggedUser();
                boolean hasViewRates = lu.isHasViewRates();
                if (hasViewRates) {
                    rateHeader.setVisibility(View.VISIBLE);
                    totalHeader.setVisibility(View.VISIBLE);
                } else {
                    rateHeader.setVisibility(View.INVISIBLE);
                    totalHeader.setVisibility(View.INVISIBLE);
                }

                getView().setVisibility(View.VISIBLE);
                mQuotesAdapter.notifyDataSetInvalidated();
                mQuotesAdapter.changeGroupData(quotes);
                // Works by position: the list's expansion state is read after the new groups are
                // set, and group i reloads the children of whichever note now sits at index i.
                for (int i : getExpandedGroups()) {
                    if (i < quotes.size()) {
                        initLoaderWithGroupId(i, quotes.get(i).getId());
                    }
                }

                if (quotes.size() > 0) {
                    listView.setVisibility(View.VISIBLE);
                    empty.setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.GONE);
                    empty.setVisibility(View.VISIBLE);

                    // When there are no groups, the worker's retrieve service tells a load that
                    // has not started yet apart from a running, failed or finished one.
                    BaseAction service = getJobDetailsWorkerFragment().getRetrieveNotesService();

                    // No service yet means nothing has been requested, so a refresh is started and
                    // progress is shown until it reports back.
                    if (service == null) {
                        refreshNotes();

                        // Show the progress bar and hide the no quotes label
                        progressContainer.setVisibility(View.VISIBLE);
                        noQuotes.setVisibility(View.GONE);

                    } else {

                        // The checks run in order: a running action wins, then any unsuccessful
                        // state shows the problem text, and only a successful, finished action
                        // shows the plain empty text.
                        if (service.isExecuting()) {
                            // Show the progress bar
                            progressContainer.setVisibility(View.VISIBLE);
                            noQuotes.setVisibility(View.GONE);

                        } else if (!service.isSuccessful()) {
                            // Hide the progress bar
                            progressContainer.setVisibility(View.GONE);

                            // Show that loading the notes failed
                            noQuotes.setVisibility(View.VISIBLE);
                            noQuotes.setText(R.string.job_details_no_notes_problem);
                        } else if (service.isFinished()) {
                            // Hide the progress bar
                            progressContainer.setVisibility(View.GONE);

                            // Show no quotes
                            noQuotes.setVisibility(View.VISIBLE);
                            noQuotes.setText(R.string.quote_no_notes);
                        }
                    }
                }
            } else {
                // With no job the whole fragment view is hidden.
                getView().setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Ln.e(e);
        }
    }

    /**
     * Returns the expanded positions in ascending order; for example, five groups with 1 and 3
     * expanded give [1, 3]. It returns an empty array before the adapter exists.
     */
    private int[] getExpandedGroups() {
        JobQuotesAdapter originalAdapter = mQuotesAdapter;
        if (originalAdapter != null) {
            ArrayList<Integer> arrayList = new ArrayList<Integer>();
            int groupCount = originalAdapter.getGroupCount();
            for (int i = 0; i < groupCount; i++) {
                if (listView.isGroupExpanded(i)) {
                    arrayList.add(i);
                }
            }
            int[] expandedGroups = new int[arrayList.size()];
            int count = 0;
            for (int i : arrayList) {
                expandedGroups[count] = i;
                count++;
            }
            return expandedGroups;
        }
        return new int[]{};
    }

    /**
     * Precondition: the parent fragment is a JobDetailsWorkerFragment, or the cast throws.
     */
    private JobDetailsWorkerFragment getJobDetailsWorkerFragment() {
        return ((JobDetailsWorkerFragment) getParentFragment());
    }

    /**
     * Uses the group position as loader id, so a new restart for the same position replaces the
     * earlier loader, and its result is written to that group.
     */
    private void initLoaderWithGroupId(final int groupId, final long parentId) {
        LoaderManager.LoaderCallbacks<List<Note>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<Note>>() {

            public Loader<List<Note>> onCreateLoader(int id, Bundle args) {
                long jobId = mJob.getId();
                // For parentId 42 this matches non-deleted time and part notes with parentid 42.
                String selection = "([delete] != 1) AND (note_type = 'time' OR " +
                        "note_type = 'part') AND (parentid!=0) AND (parentid = " + parentId + ")";

                ChargeLoader loader = new ChargeLoader(getActivity().getApplicationContext(), jobId, selection, null);

                return loader;
            }

            public void onLoadFinished(Loader<List<Note>> loader, List<Note> data) {
                mQuotesAdapter.changeChildData(groupId, data);
            }

            public void onLoaderReset(Loader<List<Note>> loader) {
            }
        };
        getLoaderManager().restartLoader(groupId, null, loaderCallbacks);
    }

    public static JobChargesFragment newInstance() {
        return new JobChargesFragment();
    }

    /**
     * Picks the editor by note type and passes the note, job and client serialized, with mode 0;
     * the summary footer uses mode 1 for a new payment.
     */
    @SuppressLint("NewApi")
    private void openNote(Note note, View view) {

        Class activityClass = NoteEditActivity.class;
        if (note.getNoteTypeEnumerated() == Note.NoteType.PAYMENT) {
            // A payment whose item code matches this value, ignoring case, gets its own activity;
            // every other payment opens the plain payment editor.
            if (note.getItemCode().equalsIgnoreCase("Geopay")) {
                activityClass = NoteGeoPayActivity.class;
            } else {
                activityClass = NotePaymentActivity.class;
            }
        }

        Intent edit = new Intent(getActivity(), activityClass);
        edit.putExtra("note_data", DefaultFactory.serialize(note));
        edit.putExtra("note_id", note.getId());
        edit.putExtra("job_data", DefaultFactory.serialize(mJob));
        edit.putExtra("client_data", DefaultFactory.serialize(mJob.getClient()));
        edit.putExtra("mode", 0);

        // On tablets the editor scales up from the clicked row and is started through the
        // activity, so the result goes to the activity's onActivityResult; on phones it comes back
        // to this fragment.
        if (UIUtil.isTablet(getActivity())) {
            ActivityOptions opts = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
            getActivity().startActivityForResult(edit, SUB_ACTIVITY_EDIT_NOTE, opts.toBundle());
        } else {
            startActivityForResult(edit, SUB_ACTIVITY_EDIT_NOTE);
        }
    }

    /**
     * Collapses the groups from last to first before asking the worker to refresh, so the next
     * fillData finds nothing expanded and starts no child loads for old positions.
     */
    private void refreshNotes() {
        try {
            if (mQuotesAdapter != null) {
                for (int i = mQuotesAdapter.getGroupCount() - 1; i >= 0; i--) {
                    listView.collapseGroup(i);
                }
            }

            getJobDetailsWorkerFragment().refreshChargesAndNotes();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while detached, because the loader manager and activity are only usable once
     * the fragment is added. restartLoader rather than initLoader makes each call re-query with
     * the current mJob and mQuote.
     */
    private void restartLoaders() {
        try {
            if (isAdded()) {
                if (mJob != null) {
                    LoaderManager.LoaderCallbacks<ChargesSummary> loaderCallbacksSummary = new LoaderManager.LoaderCallbacks<ChargesSummary>() {

                        public Loader<ChargesSummary> onCreateLoader(int id, Bundle args) {
                            ChargesSummaryLoader loader = new ChargesSummaryLoader(getActivity().getApplicationContext(), mJob.getId());
                            return loader;
                        }

                        public void onLoadFinished(Loader<ChargesSummary> loader, ChargesSummary data) {
                            bindSummary(data);
                        }

                        public void onLoaderReset(Loader<ChargesSummary> loader) {
                            getJobDetailsWorkerFragment().refreshTabs();
                        }
                    };
                    // Fixed id, so each call replaces the previous summary loader instead of
                    // adding another.
                    getLoaderManager().restartLoader(-1853721756, null, loaderCallbacksSummary);

                    LoaderManager.LoaderCallbacks<List<Note>> loaderCallbacksNotes = new LoaderManager.LoaderCallbacks<List<Note>>() {

                        @Override
                        public Loader<List<Note>> onCreateLoader(int id, Bundle args) {
                            long jobId = mJob.getId();
                            String selection;
                            // With a quote, only its DEFAULT-status time and part children are
                            // shown; for example, quote 7 gives parentid=7. Otherwise the list
                            // shows parentless time, part and payment notes plus those flagged as
                            // lost children.
                            if (mQuote != null) {
                                long quoteId = mQuote.getId();
                                selection = "([delete] != 1) AND (parentid=" + quoteId + ") AND (" + "status" + " ='DEFAULT') AND (" + "note_type" + " = 'time' OR " + "note_type" + " = 'part')";
                            } else {
                                selection = "([delete] != 1) AND (note_type = 'time' OR " +
                                        "note_type = 'part' OR " +
                                        "note_type = 'payment') AND" +
                                        " (parentid=0 OR is_lost_child='true')";
                            }

                            ChargeLoader loader = new ChargeLoader(getActivity().getApplicationContext(), jobId, selection, null);

                            return loader;
                        }

                        @Override
                        public void onLoadFinished(Loader<List<Note>> loader, List<Note> data) {
                            // Tabs are refreshed after fillData, so they see the updated adapter.
                            fillData(data);
                            getJobDetailsWorkerFragment().refreshTabs();
                        }

                        @Override
                        public void onLoaderReset(Loader<List<Note>> loader) {
                            getJobDetailsWorkerFragment().refreshTabs();
                        }
                    };

                    getLoaderManager().restartLoader(305280833, null, loaderCallbacksNotes);

                } else {
                    empty.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            Ln.e(e);
        }
    }

    /**
     * Counts each group plus its charges: groups with 3 and 0 charges give 3+1+0+1 = 5. It needs
     * the adapter created in onViewCreated.
     */
    public int getTotal() {
        ArrayList<Note> notesList = new ArrayList<Note>();
        int quotesCount = mQuotesAdapter.getGroupCount();
        int total = 0;

        for (int i = 0; i < quotesCount; i++) {
            Note note = mQuotesAdapter.getGroup(i);
            total += note.getChargesCount();
            total += 1;
        }

        return total;
    }

    @Override
    public void onItemAdded(Object item) {
    }

    @Override
    public void onItemRemoved(Object item) {
    }

    @Override
    public void onAddActual(Note note) {
        // Suggests the quantity still unallocated, never below zero: quantity 8 with 5 charged
        // gives 3, and with 10 charged gives -2, clamped to 0.
        final float allocation = note.getQuantity() - note.getChargesQuantity();
        float defaultValue = Math.max(0, allocation);
        AddActualDialogFragment fragment = AddActualDialogFragment.newInstance(defaultValue, note);
        DialogUtils.hideAndShow(getFragmentManager(), fragment);
    }

    /**
     * Ignored once detached. A first-page code of 0 means success; any other code shows that
     * page's message. The job URI is then notified so job observers reload before this fragment
     * restarts its own loaders.
     */
    @Override
    public void onBaseActionCompleted(BaseAction action, BaseActionResult result) {
        try {
            if (isAdded()) {
                boolean success = true;

                // Assumes the action reports paged results; any other result type throws here and
                // is only logged.
                PagedActionResult pagedResult = (PagedActionResult) result;
                ActionPageResult firstPageResult = pagedResult.getFirstPageResult();

                if (firstPageResult.getCode().intValue() != 0) {
                    success = false;
                }

                String message = success ? "Charges refreshed" : firstPageResult.getMessage();

                showRefreshCompleted(success, message);

                if (mJob != null) {
                    getActivity().getContentResolver().notifyChange(DefaultContract.Job.buildUriForId(mJob.getId()), null);
                }

                restartLoaders();
            }
        } catch (Exception e) {
            Ln.e(e);
        }
    }

    /**
     * Returning true consumes the click, so only the editor opens.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        Note quote = mQuotesAdapter.getChild(groupPosition, childPosition);
        openNote(quote, v);
        return true;
    }

    @Override
    public void onClear() {
        mSelectionList.clear();
        mQuotesAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.job_quotes_fragment, container, false);
        return v;
    }

    @Override
    public void onDestroyMode() {
        onClear();
    }

    /**
     * Toggles the group. On expand, the child loader for this position is restarted before the
     * group opens; a null group does nothing.
     */
    @Override
    public void onExpand(int groupPosition) {
        if (listView.isGroupExpanded(groupPosition)) {
            listView.collapseGroup(groupPosition);
        } else {
            Note quote = mQuotesAdapter.getGroup(groupPosition);
            long parentId = -1;

            if (quote != null) {
                parentId = quote.getId();
                initLoaderWithGroupId(groupPosition, parentId);
                listView.expandGroup(groupPosition);
            }
        }
    }

    /**
     * Returning true stops a tap from expanding or collapsing the group; expansion only happens
     * through onExpand from the adapter.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        Note quote = mQuotesAdapter.getGroup(groupPosition);
        openNote(quote, v);
        return true;
    }

    /**
     * Only collapses the group; the next expand restarts its child loader.
     */
    @Override
    public void onHide(int groupPosition) {
        int childCount = mQuotesAdapter.getChildrenCount(groupPosition);

        View view = listView.getChildAt(0);

        listView.collapseGroup(groupPosition);
    }

    /**
     * Reacts only to the summary footer, opening a new payment for the job in mode 1 with no note
     * attached.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (view.equals(summary)) {
            Intent paymentEdit = new Intent(getActivity(), NotePaymentActivity.class);
            paymentEdit.putExtra("job_data", DefaultFactory.serialize(mJob));
            paymentEdit.putExtra("mode", 1);
            startActivityForResult(paymentEdit, SUB_ACTIVITY_EDIT_NOTE);
        }
    }

    /**
     * Pairs with onResume, so note changes while paused trigger no reload.
     */
    @Override
    public void onPause() {
        super.onPause();
        getActivity().getContentResolver().unregisterContentObserver(observer);
    }

    /**
     * The pull gesture asks the worker to refresh the job, and the indicator ends when
     * showRefreshCompleted is called.
     */
    @Override
    public void onRefresh() {
        getJobDetailsWorkerFragment().refreshJob();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passing true also reports changes to URIs beneath the note URI.
        getActivity().getContentResolver().registerContentObserver(DefaultContract.Note.CONTENT_URI, true, observer);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("job_data", DefaultFactory.serialize(mJob));
        // Saves the job and the expanded positions together with the fragment state.
        outState.putIntArray("expanded_groups", getExpandedGroups());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return PullToRefreshUtils.onTouch(v, event, mQuotesPullToRefresh);
    }

    /**
     * Builds the adapter with empty data and wires it to the selection and the delegates. The
     * footers are added before setAdapter, which older ListView versions require, and stay
     * INVISIBLE until bindSummary. The list stays hidden and progress shows until fillData runs.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mQuotesPullToRefresh.setOnRefreshListener(this);
        mQuotesAdapter = new JobQuotesAdapter(getActivity(), new ArrayList<Note>(), new HashMap<Note, List<Note>>());
        mQuotesAdapter.setSelectedNotes(mSelectionList);
        mQuotesAdapter.setQuickAddDelegate(this);
        mQuotesAdapter.setExpandGroupDelegate(this);

        this.summary = View.inflate(getActivity(), R.layout.quotes_summary, null);
        unavailable = View.inflate(getActivity(), R.layout.quotes_not_available, null);

        summary.setVisibility(View.INVISIBLE);
        unavailable.setVisibility(View.INVISIBLE);

        final LayoutInflater inflater = LayoutInflater.from(getActivity());

        GeoopSession session = GeoopSession.getInstance();

        if (session != null) {
            LoggedUser loggedUser = session.getLoggedUser();
            if (loggedUser != null && loggedUser.isHasViewRates()) {
                listView.addFooterView(summary);
                listView.addFooterView(unavailable);
            }
        }

        listView.setAdapter(mQuotesAdapter);
        listView.setVisibility(View.GONE);
        listView.setOnItemClickListener(this);
        listView.setOnTouchListener(this);
        listView.setOnGroupClickListener(this);
        listView.setOnChildClickListener(this);
        listView.setGroupIndicator(null);

        progressContainer.setVisibility(View.VISIBLE);
        noQuotes.setVisibility(View.GONE);
        empty.setVisibility(View.VISIBLE);
    }

    /**
     * The loaders restart only if the fragment is already attached.
     */
    public void setJob(Job job) {
        this.mJob = job;
        restartLoaders();
    }

    public void setQuote(Note quote) {
        mQuote = quote;
        restartLoaders();
    }

    /**
     * Shows a done icon or an alert icon with the message for 3000 ms.
     */
    public void showRefreshCompleted(boolean success, String message) {
        Drawable icon = null;

        int resId = success ? R.drawable.ic_action_done : android.R.drawable.ic_dialog_alert;

        icon = GeoopApplication.instance().getResources().getDrawable(resId);

        mQuotesPullToRefresh.refreshCompleted(icon, message, 3000L);
    }

}
