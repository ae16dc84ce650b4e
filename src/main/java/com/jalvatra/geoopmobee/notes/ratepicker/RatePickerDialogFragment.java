/*
 * Lets the user pick a charge rate (a Task) for the Note held by the host activity, and then
 * optionally enter a quantity for it. Rates come from a TasksLoader keyed by customer id, billing
 * client id and the search text typed into the list header; each text change restarts that loader.
 * Pull-to-refresh asks the presenter to fetch rates, and its success callback restarts the loader.
 * Tapping a row copies the task's fields into the shared Note and then either dismisses the picker
 * or opens the quantity dialog, whose More button saves the note and keeps picking, and whose OK
 * button ends the flow.
 */
package com.jalvatra.geoopmobee.notes.ratepicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockDialogFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.loaders.TasksLoader;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.models.Task;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.notes.DismissableDialog;
import com.jalvatra.geoopmobee.notes.INoteFragment;
import com.jalvatra.geoopmobee.notes.adapters.RatesAdapter;
import com.jalvatra.geoopmobee.utils.PullToRefreshUtils;
import com.solvolix.android.ui.PullToRefreshView;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class RatePickerDialogFragment extends RoboSherlockDialogFragment implements DismissableDialog, AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<Task>>, PullToRefreshView.OnRefreshListener, View.OnTouchListener, RatePickerDialogContract.RatePickerViewContract {

	/**
	 * Created in onCreate and cleared in onDismiss; rate fetches started by pull-to-refresh go
	 * through it.
	 */
	private RatePickerDialogContract.RatePickerPresenterContract presenter = null;

	@InjectView(R.id.empty) private View empty;
	@InjectView(R.id.list) private ListView listview;

	@InjectView(R.id.no_rates) private TextView noRates;
	@InjectView(R.id.progress_container) private View progressContainer;
	@InjectView(R.id.finish) private View finish;
	@InjectView(R.id.pull_to_refresh) private PullToRefreshView refreshView;

	private RatesAdapter mAdapter;
	private long mCustomerId;
	private long _billingClientId;
	private DismissableDialog.OnDismissListener mListener;
	/**
	 * Read only from the arguments; the saved-state branch in onCreate restores the two ids but
	 * not this flag.
	 */
	private boolean mShowQuantityDialog;
    private Dialog mQuantityDialog;
    private EditText mSearchField;
    private TextView mEmptySearch;
    /**
     * Null until the first text change; the loader receives it as-is, and TextUtils.isEmpty treats
     * both null and "" as no filter.
     */
    private String mSearchFilter;
    private ProgressBar mSearchProgress;
	private View mNoResult;
    private View mHiddenFocus;
    private Note mNote;
    private INoteFragment mParent;
    /**
     * Becomes true only through saveNote, so the finish button finishes the activity only after a
     * note has been saved.
     */
    private boolean saved = false;
    /**
     * Set once More has saved a note, so a later OK saves the final note and finishes the
     * activity.
     */
    private boolean nextPressed;

    /**
     * The same argument keys are reused by onSaveInstanceState and read back in onCreate.
     */
    public static RatePickerDialogFragment newInstance(long customerId, long billingClientId, boolean showQuantityDialog) {
    	Bundle args = new Bundle(); 
    	args.putLong("customer_id", customerId);
    	args.putLong("billing_client_id", billingClientId);
    	args.putBoolean("show_quantity_dialog", showQuantityDialog);
    	RatePickerDialogFragment frag = new RatePickerDialogFragment();
        frag.setArguments(args);
        return frag;
    }


    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
        // The cast throws ClassCastException unless the host implements INoteFragment; the Note
        // fetched here is the object that row clicks and the quantity buttons modify.
        mParent= (INoteFragment) activity;
        mNote = mParent.getNote();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	Bundle args = getArguments();
    	if(args != null){
    		mCustomerId = args.getLong("customer_id");
            _billingClientId = args.getLong("billing_client_id");
			mShowQuantityDialog = args.getBoolean("show_quantity_dialog", false);
    	}
    	// Saved-state values are written under the same keys, so after recreation they replace the
    	// argument values.
    	if (savedInstanceState != null){
    		mCustomerId = savedInstanceState.getLong("customer_id");
            _billingClientId = savedInstanceState.getLong("billing_client_id");
    	}
        presenter = new RatePickerDialogPresenter(this);
    }

    @Override
    public Loader<List<Task>> onCreateLoader(int id, Bundle args) {
        // The args bundle is ignored; the current field values are used, so a restart after
        // mSearchFilter changes queries with the new text.
        return new TasksLoader(getActivity(), mCustomerId, _billingClientId, mSearchFilter);
    }


    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.rate_picker_dialog_fragment, container, false);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (mListener != null)
			mListener.onDismiss();
		if(presenter != null)
			presenter.clear();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position is offset by the search header
		Task item = mAdapter.getItem(position - 1);
        if (item != null) {
			mNote.setTask(item.getId());
			mNote.setItemCode(item.getDescription());
			mNote.setDescription(item.getDefaultDescription());
			// The unit cost is copied only when the logged-in user may view rates; otherwise the
			// Note keeps its previous cost.
			if (GeoopSession.getInstance().getLoggedUser().isHasViewRates())
					mNote.setUnitCost(item.getChargeRate());
        }
        // The quantity dialog is built in onViewCreated, so it exists here; the picker stays open
        // behind it.
        if(mShowQuantityDialog){
            mQuantityDialog.show();
			listview.clearFocus();
        } else
			dismiss();
	}

    @Override
    public void onRefresh() {
    	// The presenter reports back through successGetRates or showMessage.
    	presenter.getRates();
    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("customer_id", mCustomerId);
        outState.putLong("billing_client_id", _billingClientId);
	}
	
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
         return PullToRefreshUtils.onTouch(v,ev,refreshView);
    }
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // saved is true only after More has called saveNote.
                if (saved)
					getActivity().finish();
            }
        });
		// The header is attached before setAdapter, as older ListView versions require, and the
		// views it provides are used by onLoadFinished.
		addSearchHeader();
		mAdapter = new RatesAdapter(getActivity(), R.layout.rates_adapter_row,new ArrayList<Task>());
		// The list stays hidden and the empty view stays shown until a load returns at least one
		// task.
		listview.setVisibility(View.GONE);
		listview.setAdapter(mAdapter);
		listview.setOnItemClickListener(this);
        listview.setOnTouchListener(this);
		empty.setVisibility(View.VISIBLE);
        mQuantityDialog = setQuantityDialog();
        // Opens the soft keyboard whenever the quantity dialog is shown.
        mQuantityDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        refreshView.setOnRefreshListener(this);
		// The first load runs with a null filter, which is treated as no filter.
		restartLoader();
	}
	
    private void restartLoader() {
        // Restarting discards the previous load so the new filter and ids take effect.
        getLoaderManager().restartLoader(TasksLoader.LOADER_ID, null, this);
    }

	@Override
	public void setOnDismissListener(DismissableDialog.OnDismissListener listener) {
		mListener = listener;
	}

	@Override
    public void onLoadFinished(Loader<List<Task>> loader, List<Task> result) {
        // The load can finish after the fragment has been detached, when its views must not be
        // touched.
        if(isAdded()){
            mSearchProgress.setVisibility(View.GONE);
            // Three outcomes: some tasks, which are shown; no tasks and no filter, meaning no
            // rates exist at all; and no tasks for a non-empty filter, which shows the
            // empty-search text in the header.
            if(result != null && result.size() > 0 ){
				mNoResult.setVisibility(View.GONE);
				mEmptySearch.setVisibility(View.GONE);
				empty.setVisibility(View.GONE);
				listview.setVisibility(View.VISIBLE);
				mAdapter.changeItems(result);
            } else if(TextUtils.isEmpty(mSearchFilter)){
				mAdapter.clear();
				noRates.setText("You don't have any charge rates set up");
				noRates.setVisibility(View.VISIBLE);
				progressContainer.setVisibility(View.GONE);
            } else {
				mAdapter.clear();
				mNoResult.setVisibility(View.VISIBLE);
				mEmptySearch.setVisibility(View.VISIBLE);
				mEmptySearch.setText(R.string.parts_empty_search);
            }

       }
    }

	@Override
    public void onLoaderReset(Loader<List<Task>> loader) {
		
    }

	@Override
	public void showMessage(@Nullable String message) {
        // Ends the refresh animation with an alert icon and the message, shown for 3000 ms.
        refreshView.refreshCompleted(GeoopApplication.instance().getResources().getDrawable(R.drawable.ic_action_alert), message, 3000L);
    }
	@Override
	public void successGetRates() {
        // Ends the refresh without an icon or message, then reloads the list through the loader.
        refreshView.refreshCompleted(null, "", 0L);
		restartLoader();
	}

	@Override
	public void failedGetRates() {

	}

    private void addSearchHeader(){
        View header =  View.inflate(getActivity(), R.layout.search_header, null);
        listview.addHeaderView(header);
        mSearchField = (EditText )header.findViewById(R.id.searchText);
        mEmptySearch = (TextView) header.findViewById(R.id.empty_search);
        mSearchProgress = (ProgressBar) header.findViewById(R.id.searchProgress);
        mHiddenFocus = header.findViewById(R.id.hidden_button);
        mNoResult = header.findViewById(R.id.searchNoResult);
        mNoResult.setVisibility(View.GONE);
        mSearchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                // Every edit restarts the loader; the spinner appears only for non-empty text and
                // is hidden again in onLoadFinished.
                mSearchFilter = s.toString();
                restartLoader();
                mNoResult.setVisibility(View.GONE);
                if (mSearchFilter.length() > 0)
                    mSearchProgress.setVisibility(View.VISIBLE);
            }
        });
        mSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done hides the keyboard and moves focus to a hidden view. If the empty-search
                // text is showing, clearing the field triggers afterTextChanged, which reloads the
                // unfiltered list. Returning false lets the default editor action run as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearchField.getWindowToken(),0);
                    mHiddenFocus.requestFocus();
                    if (mEmptySearch.getVisibility() == View.VISIBLE)
                        mSearchField.setText("");

                }
                return false;
            }
        });
    }

    /**
     * Builds the dialog without showing it; onItemClick shows it.
     */
    private Dialog setQuantityDialog() {

		LayoutInflater factory = LayoutInflater.from(getActivity());
		final View textEntryView = factory.inflate(R.layout.parts_alert_quantity, null);
		final EditText quantity = (EditText) textEntryView.findViewById(R.id.part_quantity);
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle("How many?");
		alert.setView(textEntryView);
		final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					Editable codeValue = quantity.getText();
					// Empty input sets an error. Text that Float.valueOf cannot parse, such as
					// "abc", throws and reaches the same error in the catch block, while "2.5"
					// stores 2.5f.
					int codeLength = codeValue != null ? codeValue.length() : 0;
					if (codeLength == 0) {
						quantity.setError("Enter a valid Quantity", getResources().getDrawable(R.drawable.icon_notice));
					} else {
						mNote.setQuantity(Float.valueOf(codeValue.toString()));
						// Closes both the quantity dialog and the picker.
						dialog.dismiss();
						dismiss();
                        // After an earlier More, this entry is saved as a normal note rather than
                        // a separate one, and the activity finishes.
                        if (nextPressed){
                            saveNote(false);
                            getActivity().finish();
                        }
					}
                } catch (Exception e) {
					quantity.setError("Enter a valid Quantity", getResources().getDrawable(R.drawable.icon_notice));
                }
            }
		};
		alert.setPositiveButton("OK", okListener);
        final DialogInterface.OnClickListener moreListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    Editable codeValue = quantity.getText();
                    int codeLength = codeValue != null ? codeValue.length() : 0;
                    if (codeLength == 0) {
						quantity.setError("Enter a valid Quantity", getResources().getDrawable(R.drawable.icon_notice));
                    } else {
                        // The input is cleared for the next entry and the note is saved as a
                        // separate one; only the quantity dialog closes, so the picker stays open
                        // for another rate.
                        mNote.setQuantity(Float.valueOf(quantity.getText().toString()));
                        quantity.setText("");
                        saveNote(true);
						dialog.dismiss();
                        nextPressed = true;
                    }
                } catch (Exception e) {
					quantity.setError("Enter a valid Quantity", getResources().getDrawable(R.drawable.icon_notice));
                }
            }
        };
        alert.setNeutralButton("More", moreListener);

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Cancel closes both dialogs without storing a quantity.
				dialog.dismiss();
				dismiss();

			}
		});

		// OK and More close the dialog themselves once the quantity is valid; the buttons' own
		// handlers are replaced so that an invalid entry keeps it open with its error.
		final AlertDialog quantityDialog = alert.create();
		// getButton returns the buttons only once the dialog is shown, so they are rewired in the
		// show listener; this runs again on each show.
		quantityDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface d) {
				quantityDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						okListener.onClick(quantityDialog, DialogInterface.BUTTON_POSITIVE);
					}
				});
				quantityDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						moreListener.onClick(quantityDialog, DialogInterface.BUTTON_NEUTRAL);
					}
				});
			}
		});
		return quantityDialog;
    }

	/**
	 * Marks the flow as saved, sets sync status 2 on the Note, and lets the host save it, passing
	 * whether it becomes a separate note.
	 */
	private void saveNote(boolean createSeparateNote) {
		saved = true;
		mNote.setSynchStatus(2);
        mParent.saveNote(false, createSeparateNote);
    }

}
