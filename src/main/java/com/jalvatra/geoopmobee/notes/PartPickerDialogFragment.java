/*
 * A dialog that lets the user pick a part for the note held by the host activity, then asks for a
 * quantity and saves the note. The list comes from a PartsLoader filtered by the search header's
 * text, and the loader is restarted on every text change and after every server retrieval. Server
 * retrieval starts either from pull-to-refresh (no filter) or from the footer button (current
 * search text). Both paths end in handleRetrievePartsCommandCompleted, where mIsRefreshing decides
 * whether to close the pull animation or reset the footer. Tapping a row copies its code, price
 * and description into the note and opens the quantity dialog. OK there closes the picker, while
 * More saves the note and keeps the picker open for another part.
 */
package com.jalvatra.geoopmobee.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockDialogFragment;
import com.jalvatra.geoop.api.SetterResult;
import com.jalvatra.geoopmobee.GeoopBroadcastReceiver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.loaders.PartsLoader;
import com.jalvatra.geoopmobee.api.v2.models.LoggedUser;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.models.Part;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.BaseAction;
import com.jalvatra.geoopmobee.api.v2.service.BaseActionResult;
import com.jalvatra.geoopmobee.api.v2.service.PagedActionResult;
import com.jalvatra.geoopmobee.api.v2.service.Parts.RetrievePartsAction;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.notes.adapters.PartsAdapter;
import com.jalvatra.geoopmobee.preferences.Preferences;
import com.jalvatra.geoopmobee.utils.PullToRefreshUtils;
import com.jalvatra.geoopmobee.utils.Utils;
import com.solvolix.android.ui.PullToRefreshView;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class PartPickerDialogFragment extends RoboSherlockDialogFragment
        implements
        DismissableDialog,
        AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<List<Part>>,
        PullToRefreshView.OnRefreshListener,
        View.OnTouchListener {

    /**
     * Minimum search length before the server-search footer is offered; with "ab" the footer
     * shows, with "a" it hides and any running footer search is stopped.
     */
    private static final int MIN_SEARCH_FOR_LOAD = 2;

    /**
     * Host activity, set in onAttach and cleared in onDetach; it supplies mNote and performs the
     * actual save.
     */
    private INoteFragment mParent;

    private PartsAdapter mAdapter;

    @InjectView(R.id.list)
    private ListView listview;
    @InjectView(R.id.empty)
    private View empty;
    @InjectView(R.id.pull_to_refresh)
    private PullToRefreshView pullToRefresh;

    /**
     * Pull-to-refresh retrieval; onRefresh skips starting another while this one exists but is
     * neither executing nor finished.
     */
    private RetrievePartsAction mGetPartsOperation;
    /**
     * Raised by onRefresh and lowered by handleRetrievePartsCommandCompleted, which reads it to
     * pick between ending the pull animation and restoring the footer button.
     */
    private boolean mIsRefreshing;
    private Note mNote;
    private Dialog mQuantityDialog;

    @InjectView(R.id.finish)
    private View finish;
    /**
     * Set by saveNote; the finish button then also finishes the host activity.
     */
    private boolean saved;

    private EditText mSearchField;
    private ProgressBar mSearchProgress;
    private View mNoResult;

    /**
     * Footer-triggered retrieval, filtered by the search text at the moment of the click; the text
     * watcher stops it when the text gets shorter than MIN_SEARCH_FOR_LOAD.
     */
    private RetrievePartsAction mPartsOperation;

    /**
     * Set once More has saved a part; a later OK then saves again and finishes the activity
     * instead of only closing the dialogs.
     */
    private boolean nextPressed;

    private View mPartLoadMore;
    private View mPartLoading;
    private View mFooter;

    private TextView mEmptySearch;

    /**
     * Builds the hidden "load from server" footer; the search text watcher decides when it becomes
     * visible.
     */
    private void addFooter() {

        mFooter = View.inflate(getActivity(),
                R.layout.parts_load_footer, null);

        mPartLoadMore = mFooter.findViewById(R.id.part_load_from_server);
        mPartLoading = mFooter.findViewById(R.id.loading);

        mPartLoadMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The query is the search text at click time, so later edits do not change a
                // request already sent.
                mPartsOperation = new RetrievePartsAction(mSearchField.getText().toString());
                mPartsOperation.setBaseActionCompletedListener(new BaseAction.IBaseActionCompleted() {

                    @Override
                    public void onBaseActionCompleted(BaseAction action,
                            BaseActionResult result) {
                        PagedActionResult pageRes = (PagedActionResult) result;
                        ActionPageResult res = pageRes.getFirstPageResult();
                        long code = res.getCode();
                        // The reference is cleared only when no pull-to-refresh is in progress.
                        // The flag is lowered around the handler call so that it resets the footer.
                        if (!mIsRefreshing) {
                            mPartsOperation = null;
                        }
                        boolean refreshing = mIsRefreshing;
                        mIsRefreshing = false;
                        handleRetrievePartsCommandCompleted(code, res.getMessage());
                        // Restoring the flag means a pull-to-refresh still running gets its own
                        // completion handled as a refresh later.
                        mIsRefreshing = refreshing;
                    }

                });
                mPartsOperation.dispatchAction();
                // The button is swapped for a spinner until the completion handler swaps them
                // back.
                mPartLoading.setVisibility(View.VISIBLE);
                mPartLoadMore.setVisibility(View.GONE);
            }
        });

        mPartLoading.setVisibility(View.GONE);
        mPartLoadMore.setVisibility(View.GONE);
        mFooter.setVisibility(View.GONE);

        // Header and footer are added in onViewCreated before setAdapter is called.
        listview.addFooterView(mFooter);
    }

    private void addSearchHeader() {

        final View header = View.inflate(getActivity(),
                R.layout.search_header, null);

        mSearchField = (EditText)header.findViewById(R.id.searchText);
        mSearchField.setHint(R.string.parts_search_hint);

        // Assigned before refreshTimestamp, which writes into this view.
        mUpdateTimestamp = (TextView)header.findViewById(R.id.update_timestamp);
        refreshTimestamp();

        mEmptySearch = (TextView)header.findViewById(R.id.empty_search);

        mSearchProgress = (ProgressBar)header.findViewById(R.id.searchProgress);
        mNoResult = header.findViewById(R.id.searchNoResult);
        mNoResult.setVisibility(View.GONE);

        mSearchField.addTextChangedListener(new TextWatcher() {

            private String mSearchFilter;

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mSearchFilter = s.toString();
                // Restarting makes onCreateLoader read the new text as the filter; results arrive
                // in onLoadFinished.
                getLoaderManager().restartLoader(PartsLoader.LOADER_ID, null,
                        PartPickerDialogFragment.this);
                mNoResult.setVisibility(View.GONE);
                // The spinner appears only for non-empty text and is hidden again in
                // onLoadFinished.
                if (mSearchFilter.length() > 0) {
                    mSearchProgress.setVisibility(View.VISIBLE);
                }

                LoggedUser user = GeoopSession.getInstance().getLoggedUser();
                // The footer needs both enough characters and the logged user's parts-search
                // permission.
                if (mSearchFilter.length() >= MIN_SEARCH_FOR_LOAD && user.isHasPartsSearch()) {
                    mFooter.setVisibility(View.VISIBLE);
                    mPartLoadMore.setVisibility(View.VISIBLE);
                } else {
                    if (mPartsOperation != null && mPartsOperation.isExecuting()) {
                        mPartsOperation.stop();
                    }
                    mFooter.setVisibility(View.GONE);
                    mPartLoadMore.setVisibility(View.GONE);
                }
            }
        });
        mSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                // Pressing Done while the empty-search message shows clears the field, which fires
                // afterTextChanged and reloads the unfiltered list.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (mEmptySearch.getVisibility() == View.VISIBLE) {
                        mSearchField.setText("");
                    }
                }
                // Returning false leaves the keyboard's default Done handling in place.
                return false;
            }
        });
        listview.addHeaderView(header);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement INoteFragment or this cast throws; the note is taken
        // once here.
        mParent = (INoteFragment) activity;
        mNote = mParent.getNote();
        // Retained across configuration changes, so the fields above outlive a rotation.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Loader<List<Part>> onCreateLoader(int id, Bundle args) {
        // Filter stays null when the header is not built yet or the field is empty: "" gives null,
        // "ab" gives "ab".
        String filter = null;
        if (mSearchField != null) {
            Editable e = mSearchField.getText();
            if (e != null) {
                if (e.length() > 0) {
                    filter = e.toString();
                } else {
                    filter = null;
                }
            } else {
                filter = null;
            }
        }
        return new PartsLoader(getActivity(), filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.part_picker_dialog_fragment,
                container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mParent = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is told first, then the note's URI is broadcast so receivers can reload the
        // note.
        if (mListener != null) {
            mListener.onDismiss();
        }

        if (mNote != null) {
            GeoopBroadcastReceiver.sendBroadcast(getActivity(),
                    DefaultContract.Note.buildNoteIdUri(mNote.getId()));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View root, int pos, long id) {

        // Values are read from the row's views rather than from the adapter.
        TextView tv = (TextView)root.findViewById(R.id.part_code);
        String code = "";
        if (tv.getText() != null) {
            code = tv.getText().toString();
        }
        mNote.setItemCode(code);

        // Null text keeps "0", giving a price of 0; empty text leaves price null, clearing the
        // unit cost.
        String text = "0";
        Float price = null;
        tv = (TextView)root.findViewById(R.id.part_price);
        if (tv.getText() != null) {
            text = tv.getText().toString();
        }

        if (text.length() > 0) {
            price = Float.parseFloat(text);
        }
        mNote.setUnitCost(price);

        tv = (TextView)root.findViewById(R.id.part_description);
        text = "";
        if (tv.getText() != null) {
            text = tv.getText().toString();
        }
        mNote.setDescription(text);

        // The dialog built once in onViewCreated is reused for every pick.
        mQuantityDialog.show();
        listview.clearFocus();
    }

    private DismissableDialog.OnDismissListener mListener;

    private void handleRetrievePartsCommandCompleted(long code, String message) {

        // Does nothing if the fragment is no longer attached when a retrieval completes.
        if (!isAdded()) {
            return;
        }

        // Reloads the local list so freshly retrieved parts appear under the current filter.
        getLoaderManager().restartLoader(PartsLoader.LOADER_ID, null, PartPickerDialogFragment.this);
        if (mIsRefreshing) {
            mIsRefreshing = false;
            Resources r = GeoopApplication.instance().getResources();
            Drawable d = null;
            // Success shows a done icon, any other code an alert icon, both with the server's
            // message.
            if (code == SetterResult.ResultCode.RESULT_OK.getValue()) {
                d = r.getDrawable(R.drawable.ic_action_done);
            } else {
                d = r.getDrawable(android.R.drawable.ic_dialog_alert);
            }

            pullToRefresh.refreshCompleted(d, message, 3000L);
        } else {
            // Footer path: hide the spinner and offer the button again.
            mPartLoading.setVisibility(View.GONE);
            mPartLoadMore.setVisibility(View.VISIBLE);
        }
        // Re-reads the stored update time, so the header reflects the latest retrieval.
        refreshTimestamp();
    }

    @Override
    public void onLoaderReset(Loader<List<Part>> loader) {

    }

    @Override
    public void onLoadFinished(Loader<List<Part>> loader, List<Part> items) {
        try {
            // Results arriving before onViewCreated has created the adapter are dropped.
            if (mAdapter == null) {
                return;
            }
            mSearchProgress.setVisibility(View.GONE);
            // Only a non-empty result reveals the list, which onViewCreated hides at first.
            if (items != null && items.size() > 0) {
                mNoResult.setVisibility(View.GONE);
                mEmptySearch.setVisibility(View.GONE);
                empty.setVisibility(View.GONE);
                listview.setVisibility(View.VISIBLE);
                mAdapter.changeItems(items);
            } else {
                mNoResult.setVisibility(View.VISIBLE);
                mEmptySearch.setVisibility(View.VISIBLE);
                // An empty or null result clears the adapter and shows both no-result views.
                mAdapter.changeItems(new ArrayList<Part>());
                mEmptySearch.setText(R.string.parts_empty_search);
            }
        } catch (Exception e) {
            // Any exception while updating the views is logged and swallowed.
            Ln.e(e);
        }
    }

    @Override
    public void onRefresh() {
        // The flag is raised even when the early return below skips starting a new request.
        mIsRefreshing = true;
        if (mGetPartsOperation != null && !mGetPartsOperation.isExecuting()
                && !mGetPartsOperation.isFinished()) {
            return;
        }

        mGetPartsOperation = new RetrievePartsAction();
        mGetPartsOperation.setBaseActionCompletedListener(new BaseAction.IBaseActionCompleted() {

            @Override
            public void onBaseActionCompleted(BaseAction action,
                    BaseActionResult result) {
                PagedActionResult pageRes = (PagedActionResult) result;
                ActionPageResult res = pageRes.getFirstPageResult();
                long code = res.getCode();
                // While mIsRefreshing is true the reference is kept; the handler then lowers the
                // flag.
                if (!mIsRefreshing) {
                    mGetPartsOperation = null;
                }
                handleRetrievePartsCommandCompleted(code, res.getMessage());
            }

        });
        mGetPartsOperation.dispatchAction();

    }

    @Override
    public void onResume() {
        super.onResume();
        // initLoader reuses an existing loader with this ID, and only creates one through
        // onCreateLoader if none exists.
        getLoaderManager().initLoader(PartsLoader.LOADER_ID, null, this);

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // List touches are forwarded to PullToRefreshUtils, which drives the pull gesture for
        // pullToRefresh.
        return PullToRefreshUtils.onTouch(v, event, pullToRefresh);
    }

    @Override
    public void onViewCreated(View view,
            Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        finish.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes the picker; the activity is finished too only if More has saved a note.
                dismiss();
                if (saved) {
                    getActivity().finish();
                }
            }
        });

        // Footer before header, since the header's text watcher toggles mFooter and mPartLoadMore.
        addFooter();
        addSearchHeader();

        mAdapter = new PartsAdapter(getActivity(), R.layout.parts_adapter_row,
                new ArrayList<Part>());

        // The list stays hidden and the empty view stays shown until a non-empty load arrives.
        listview.setVisibility(View.GONE);
        listview.setAdapter(mAdapter);
        listview.setOnItemClickListener(this);
        listview.setOnTouchListener(this);

        empty.setVisibility(View.VISIBLE);
        pullToRefresh.setOnRefreshListener(this);
        // Built once here; the soft keyboard is forced open whenever it shows.
        mQuantityDialog = setQuantityDialog();
        mQuantityDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                );

    }

    /**
     * Marks that a save happened, sets the note's sync status, and asks the parent to save;
     * add_new_note is passed straight through.
     */
    private void saveNote(boolean add_new_note) {
        saved = true;
        mNote.setSynchStatus(2);
        mParent.saveNote(false, add_new_note);
    }

    /**
     * Builds the quantity prompt with OK, More and Cancel; OK and More validate the input, Cancel
     * closes both dialogs.
     */
    private Dialog setQuantityDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.parts_alert_quantity, null);
        final EditText quantity = (EditText)v.findViewById(R.id.part_quantity);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("How many?");
        builder.setView(v);

        final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Editable e = quantity.getText();
                    long ql = e != null ? e.length() : 0;
                    // Empty input sets an error and keeps the dialog open; non-numeric input
                    // throws inside Float.valueOf and reaches the same error in the catch.
                    if (ql == 0) {
                        quantity.setError("Enter a valid Quantity",
                                getResources().getDrawable(R.drawable.icon_notice));
                    } else {
                        // OK closes both dialogs; if More was used before, it saves without asking
                        // for a new note and finishes the activity.
                        mNote.setQuantity(Float.valueOf(e.toString()));
                        dialog.dismiss();
                        dismiss();
                        if (nextPressed) {
                            saveNote(false);
                            getActivity().finish();
                        }
                    }
                } catch (Exception e) {
                    quantity.setError("Enter a valid Quantity",
                            getResources().getDrawable(R.drawable.icon_notice));
                }

            }

        };
        builder.setPositiveButton("OK", okListener);

        final DialogInterface.OnClickListener moreListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Editable e = quantity.getText();
                    long ql = e != null ? e.length() : 0;
                    if (ql == 0) {
                        quantity.setError("Enter a valid Quantity",
                                getResources().getDrawable(R.drawable.icon_notice));
                    } else {
                        // More stores the quantity, clears the input for the next part and saves
                        // asking for a new note, closing only the quantity dialog.
                        mNote.setQuantity(Float.valueOf(quantity.getText().toString()));
                        quantity.setText("");
                        saveNote(true);
                        dialog.dismiss();
                        nextPressed = true;
                    }
                } catch (Exception e) {
                    quantity.setError("Enter a valid Quantity",
                            getResources().getDrawable(R.drawable.icon_notice));
                }
            }

        };
        builder.setNeutralButton("More", moreListener);

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                dismiss();
            }
        });

        final AlertDialog quantityDialog = builder.create();
        // AlertDialog buttons dismiss the dialog on their own, so after showing, OK and More get
        // direct listeners that keep it open when input is invalid.
        quantityDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface d) {
                quantityDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                okListener.onClick(quantityDialog, DialogInterface.BUTTON_POSITIVE);
                            }
                        });
                quantityDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                moreListener.onClick(quantityDialog, DialogInterface.BUTTON_NEUTRAL);
                            }
                        });
            }
        });
        return quantityDialog;

    }

    public static PartPickerDialogFragment newInstance() {
        PartPickerDialogFragment fragment = new PartPickerDialogFragment();
        return fragment;
    }

    @Override
    public void setOnDismissListener(DismissableDialog.OnDismissListener listener) {
        mListener = listener;
    }

    private TextView mUpdateTimestamp;

    /**
     * With a stored time the text reads "Last Updated <date>. Pulldown to refresh."; with 0 it is
     * only " Pulldown to refresh.".
     */
    private void refreshTimestamp() {
        long ts = Preferences.getLong("parts_update_timestamp", getActivity(), 0L);
        if (ts > 0) {
            mUpdateTimestamp.setVisibility(View.VISIBLE);
            mUpdateTimestamp.setText("Last Updated " + Utils.generateShortDate(ts) + ".");
        } else {
            mUpdateTimestamp.setText("");
        }
        mUpdateTimestamp.append(" Pulldown to refresh.");
    }
}
