/*
 * Shows a searchable list of charge rates (Task objects) for one customer and billing client, and
 * copies the picked rate onto the note that the host activity supplies. A loader fills the list
 * and is rebuilt each time the search text changes, and each result switches between the list, a
 * "no rates" message and a search no-result message. If the quantity prompt is enabled, a pick
 * opens it. OK stores the quantity and closes both dialogs, and More saves the note and leaves the
 * picker open for another pick. After a More, a later OK saves again and finishes the host
 * activity, and so does the finish button. The host must implement INoteFragment, because onAttach
 * casts it.
 */
package com.jalvatra.geoopmobee.notes;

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

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockDialogFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.loaders.TasksLoader;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.models.Task;
import com.jalvatra.geoopmobee.api.v2.service.BaseAction;
import com.jalvatra.geoopmobee.api.v2.service.BaseActionResult;
import com.jalvatra.geoopmobee.api.v2.service.tasks.RetrieveTasksCommandAction;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.notes.adapters.RatesAdapter;
import com.jalvatra.geoopmobee.utils.PullToRefreshUtils;
import com.solvolix.android.ui.PullToRefreshView;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own list-click, loader-callback, refresh and touch listener, so each of
 * those callbacks is a method of this class.
 */
public class RatePickerDialogFragment extends RoboSherlockDialogFragment
		implements DismissableDialog, AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<List<Task>>, PullToRefreshView.OnRefreshListener,
		View.OnTouchListener {

	/**
	 * The host activity, cast in onAttach. It provides the note and performs the save.
	 */
	private INoteFragment mParent;

	private ListView listview;

	private RatesAdapter mAdapter;

	private View progressContainer;

	/**
	 * Read from the arguments, restored from saved state when there is one, and passed to every
	 * TasksLoader.
	 */
	private long mCustomerId;
	private long _billingClientId;

	private DismissableDialog.OnDismissListener mListener;

	/**
	 * Decides whether a pick opens the quantity prompt or dismisses the picker at once.
	 */
	private boolean mShowQuantityDialog;
	private View mNoResult;
	private TextView mEmptySearch;
	/**
	 * Null until the first text change. An empty or null filter with no results shows the "no
	 * charge rates" message instead of the search no-result text.
	 */
	private String mSearchFilter;
	private EditText mSearchField;
	/**
	 * Takes focus when the keyboard's Done is pressed, so the search field loses it.
	 */
	private View mHiddenFocus;
	private ProgressBar mSearchProgress;
	private View finish;

	/**
	 * Built once per view creation and shown again on each pick.
	 */
	private Dialog mQuantityDialog;

	/**
	 * The note that rate fields and quantity are written into, fetched from the host at attach
	 * time.
	 */
	private Note mNote;
	/**
	 * Becomes true after More, which makes a later OK save the note and finish the activity.
	 */
	private boolean nextPressed;
	private TextView noRates;

	private PullToRefreshView refreshView;
	private View empty;

	/**
	 * Packs the values under the same keys that onCreate and onSaveInstanceState use.
	 */
	public static RatePickerDialogFragment newInstance(long customerId,
			long billingClientId, boolean showQuantityDialog) {

		Bundle b = new Bundle();
		b.putLong("customer_id", customerId);
		b.putLong("billing_client_id", billingClientId);
		b.putBoolean("show_quantity_dialog", showQuantityDialog);

		RatePickerDialogFragment fragment = new RatePickerDialogFragment();
		fragment.setArguments(b);

		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Throws ClassCastException if the activity does not implement INoteFragment.
		mParent = ((INoteFragment) activity);
		mNote = mParent.getNote();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();

		if (arguments != null) {
			mCustomerId = arguments.getLong("customer_id");
			_billingClientId = arguments.getLong("billing_client_id");

			mShowQuantityDialog = arguments.getBoolean(
					"show_quantity_dialog", false);
		}

		// Saved state overrides the argument ids. The quantity flag is not saved, so it always
		// comes from the arguments.
		if (savedInstanceState != null) {
			mCustomerId = savedInstanceState.getLong("customer_id");
			_billingClientId = savedInstanceState.getLong("billing_client_id");

		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// The listener is optional and is set through setOnDismissListener.
		if (mListener != null) {
			mListener.onDismiss();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putLong("customer_id", mCustomerId);
		outState.putLong("billing_client_id", _billingClientId);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.rate_picker_dialog_fragment,
				container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		progressContainer =  view.findViewById(R.id.progress_container);
		finish = view.findViewById(R.id.finish);
		refreshView = (PullToRefreshView) view.findViewById(R.id.pull_to_refresh);
		empty = view.findViewById(R.id.empty);
		noRates = (TextView) view.findViewById(R.id.no_rates);
		listview = (ListView) view.findViewById(R.id.list);
		
		// Always closes the picker, and also finishes the host activity once saveNote has run.
		finish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				RatePickerDialogFragment.this.dismiss();

				if (saved) {
					getActivity().finish();
				}

			}
		});

		// Runs before setAdapter, and it creates the search views that the text watcher and
		// onLoadFinished rely on.
		addSearchHeader();

		mAdapter = new RatesAdapter(getActivity(),
				R.layout.rates_adapter_row, new ArrayList<Task>());
		// The list stays hidden and the empty view shown until a load returns at least one rate.
		listview.setVisibility(View.GONE);
		listview.setAdapter(mAdapter);
		listview.setOnItemClickListener(this);
		listview.setOnTouchListener(this);
		
		empty.setVisibility(View.VISIBLE);
		
		mQuantityDialog = setQuantityDialog();

		// Keeps the keyboard up whenever the quantity prompt opens.
		mQuantityDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		refreshView.setOnRefreshListener(this);
		// The first load runs with a null filter, so it is unfiltered.
		restartLoader();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The search header occupies the first list position
		position -= 1;
		// For example, the first rate row arrives as position 1 and maps to adapter item 0. If no
		// rate is found, the note is left as it was, but the prompt or dismissal below still
		// follows.
		Task Rate = mAdapter.getItem(position);

		if (Rate != null) {
			mNote.setTask(Rate.getId());
			mNote.setItemCode(Rate.getDescription());
			mNote.setDescription(Rate.getDefaultDescription());

			// The unit cost is copied only for users allowed to view rates. Otherwise the note
			// keeps its earlier unit cost.
			if (GeoopSession.getInstance().getLoggedUser().isHasViewRates()) {
				mNote.setUnitCost(Rate.getChargeRate());
			}
		}

		if (mShowQuantityDialog) {
			mQuantityDialog.show();
			listview.clearFocus();
		} else {
			dismiss();
		}
	}

	/**
	 * Restarting discards the previous loader, so onCreateLoader builds a new one with the current
	 * mSearchFilter. This happens on every text change.
	 */
	private void restartLoader() {
		getLoaderManager().restartLoader(TasksLoader.LOADER_ID, null, this);
	}

	@Override
	public Loader<List<Task>> onCreateLoader(int id, Bundle args) {
		return new TasksLoader(getActivity(), mCustomerId, _billingClientId,
				mSearchFilter);
	}

	@Override
	public void onLoadFinished(Loader<List<Task>> loader,
			List<Task> Rates) {
		// Guards against results that arrive after the fragment has been detached.
		if (isAdded()) {
			mSearchProgress.setVisibility(View.GONE);

			// A non-empty list replaces the adapter contents and shows the list. An empty or null
			// result clears the adapter, and the current filter then decides which message
			// appears. The list's own visibility is left unchanged.
			if ((Rates != null) && (Rates.size() > 0)) {
				mNoResult.setVisibility(View.GONE);
				mEmptySearch.setVisibility(View.GONE);
				empty.setVisibility(View.GONE);
				listview.setVisibility(View.VISIBLE);
				mAdapter.changeItems(Rates);
			} else {
				mAdapter.changeItems(new ArrayList<Task>());
				if (TextUtils.isEmpty(mSearchFilter)) {
					noRates.setText("You don\'t have any charge rates set up");
					noRates.setVisibility(View.VISIBLE);
					progressContainer.setVisibility(View.GONE);
				} else {
					mNoResult.setVisibility(View.VISIBLE);
					mEmptySearch.setVisibility(View.VISIBLE);
					mEmptySearch.setText(R.string.parts_empty_search);
				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Task>> loader) {
	}

	@Override
	public void setOnDismissListener(DismissableDialog.OnDismissListener listener) {
		mListener = listener;
	}

	@Override
	public void onRefresh() {
		// Fetches tasks through a command action. On completion it only ends the refresh indicator
		// and does not restart the loader.
		RetrieveTasksCommandAction action = new RetrieveTasksCommandAction();
		action.setBaseActionCompletedListener(new BaseAction.IBaseActionCompleted() {
			
			@Override
			public void onBaseActionCompleted(BaseAction action,
					BaseActionResult result) {
				refreshView.refreshCompleted(null, "", 0L);
			}
		});
		action.dispatchAction();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Sends list touches to the pull-to-refresh helper so that dragging the list can trigger a
		// refresh.
		return PullToRefreshUtils.onTouch(v, event, refreshView);
	}
	
	private void addSearchHeader() {
		ViewGroup view = (ViewGroup) View.inflate(getActivity(),
				R.layout.search_header, null);

		listview.addHeaderView(view);

		mSearchField = (EditText) view.findViewById(R.id.searchText);
		mEmptySearch = (TextView) view.findViewById(R.id.empty_search);
		mSearchProgress = (ProgressBar) view.findViewById(R.id.searchProgress);
		mHiddenFocus = view.findViewById(R.id.hidden_button);
		mNoResult = view.findViewById(R.id.searchNoResult);
		mNoResult.setVisibility(View.GONE);

		mSearchField.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable editable) {
						// Every edit, including the clearing done on Done, reloads with the new
						// text.
						mSearchFilter = editable.toString();
						restartLoader();

						mNoResult.setVisibility(View.GONE);
						// The spinner appears only for a non-empty filter, and onLoadFinished
						// hides it.
						if (mSearchFilter.length() > 0) {
							mSearchProgress.setVisibility(View.VISIBLE);
						}
					}
				});

		mSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Done hides the keyboard and moves focus away. If the no-result text is showing,
				// the field is cleared, which reloads the unfiltered list. Returning false lets
				// the default editor handling continue.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager in = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					in.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);
					mHiddenFocus.requestFocus();

					if (mEmptySearch.getVisibility() == View.VISIBLE) {
						mSearchField.setText("");
					}
				}

				return false;
			}
		});
	}

	/**
	 * Builds the prompt without showing it. onItemClick shows it.
	 */
	private Dialog setQuantityDialog() {
		View v = LayoutInflater.from(getActivity()).inflate(
				R.layout.parts_alert_quantity, null);
		final EditText quantity = (EditText) v
				.findViewById(R.id.part_quantity);

		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle("How many?");
		b.setView(v);
		final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					Editable editable = quantity.getText();
					// Empty input shows an error and keeps the prompt open. Non-numeric input such
					// as "abc" makes Float.valueOf throw, and the catch shows the same error.
					// "2.5" is stored as 2.5f.
					if ((editable != null ? editable.length() : 0) == 0) {
						quantity.setError(
								"Enter a valid Quantity",
								RatePickerDialogFragment.this.getResources().getDrawable(
										R.drawable.icon_notice));
					} else {
						mNote.setQuantity(Float.valueOf(editable.toString()));

						// Both dialogs close first. Then, only after an earlier More, the note is
						// saved and the activity finished.
						dialog.dismiss();
						RatePickerDialogFragment.this.dismiss();

						if (nextPressed) {
							saveNote(false);
							getActivity().finish();
						}
					}
				} catch (Exception ex) {
					quantity.setError(
							"Enter a valid Quantity",
							RatePickerDialogFragment.this.getResources().getDrawable(
									R.drawable.icon_notice));
				}
			}
		};
		b.setPositiveButton("OK", okListener);

		final DialogInterface.OnClickListener moreListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					Editable editable = quantity.getText();
					if ((editable != null ? editable.length() : 0) == 0) {
						quantity.setError(
								"Enter a valid Quantity",
								RatePickerDialogFragment.this.getResources().getDrawable(
										R.drawable.icon_notice));
					} else {
						// Stores the quantity, clears the field for the next entry and saves the
						// note with retainImages true. It closes only the prompt, so the picker
						// stays open for another rate.
						mNote.setQuantity(Float.valueOf(quantity.getText()
								.toString()));
						quantity.setText("");

						saveNote(true);

						dialog.dismiss();

						nextPressed = true;
					}
				} catch (Exception ex) {
					quantity.setError(
							"Enter a valid Quantity",
							RatePickerDialogFragment.this.getResources().getDrawable(
									R.drawable.icon_notice));
				}
			}
		};
		b.setNeutralButton("More", moreListener);

		// Closes the prompt and the picker without setting a quantity. Rate fields already written
		// to the note stay.
		b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				dismiss();
			}
		});

		final AlertDialog d = b.create();
		// The OK and More buttons get view listeners so that invalid input keeps the dialog open.
		d.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface di) {
				// getButton returns the buttons only once the dialog is showing, which is why this
				// runs in onShow. The OK and More clicks here call the original listeners
				// directly.
				d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						okListener.onClick(d, AlertDialog.BUTTON_POSITIVE);
					}
				});
				d.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						moreListener.onClick(d, AlertDialog.BUTTON_NEUTRAL);
					}
				});
			}
		});
		return d;
	}

	/**
	 * Set by saveNote and read by the finish button.
	 */
	private boolean saved = false;

	/**
	 * The saved flag is set before the host save, so the finish button will also close the
	 * activity. The sync status is set to 2, and the host's saveNote is called with false and the
	 * caller's retainImages value.
	 */
	private void saveNote(boolean retainImages) {

		saved = true;
		mNote.setSynchStatus(2);
		mParent.saveNote(false, retainImages);
	}
}
