/*
 * Shows and edits the charge fields of the note owned by the hosting activity: unit price,
 * quantity, start time and the rate picked from tasks. The host must implement INoteFragment. The
 * note is fetched from it in onActivityCreated, and fetched again on each "/notes/.*" broadcast
 * while the fragment is resumed. fillData repaints the views from that shared note and may also
 * write default values into it. A TasksLoader decides whether the rate search button is shown.
 * Edits come back through onPositiveClick, onTimeSelected and onDismiss; each one changes the
 * note, then repaints or broadcasts.
 */
package com.jalvatra.geoopmobee.notes;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.jalvatra.geoopmobee.GeoopBroadcastReceiver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.loaders.TasksLoader;
import com.jalvatra.geoopmobee.api.v2.models.LoggedUser;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.models.Task;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.device.DateTime;
import com.jalvatra.geoopmobee.dialogs.DateTimePicker;
import com.jalvatra.geoopmobee.dialogs.DialogUtils;
import com.jalvatra.geoopmobee.dialogs.ITextEntryDialog;
import com.jalvatra.geoopmobee.dialogs.TextEntryDialog;
import com.jalvatra.geoopmobee.notes.ratepicker.RatePickerDialogFragment;
import com.jalvatra.geoopmobee.utils.Utils;

import java.util.List;
import java.util.Locale;

import roboguice.inject.InjectView;

public class NoteChargeFragment extends RoboSherlockFragment implements
		DismissableDialog.OnDismissListener, View.OnClickListener, ITextEntryDialog,
		DateTimePicker.OnTimeSelectedListener, LoaderManager.LoaderCallbacks<List<Task>> {


	@InjectView(R.id.search_task)
	private ImageView searchTask;
	@InjectView(R.id.unit_price_charge)
	private TextView unitPrice;

	@InjectView(R.id.editTextQuantity)
	private TextView editTextQuantity;

	@InjectView(R.id.timeStarted)
	private TextView timeStarted;

	private Note mNote;

	private long mCustomerId;

	private long _billingClientId;

	private boolean mIsLocked;

	/**
	 * Request ids passed into TextEntryDialog and handed back to onPositiveClick, which uses them
	 * to tell which field was edited.
	 */
	private final static int PRICE_ID = 1;

	private final static int QUANTITY_ID = 2;

	private final static int SEARCH_ID = 3;

	private final static int ITEM_CODE_ID = 4;

	/**
	 * Seeded from the logged user's task list in onActivityCreated, then replaced by the loader
	 * result. False hides the search button and lets fillData fill defaults.
	 */
	private boolean hasTask = false;

	/**
	 * The isAdded check guards getActivity, which can be null once the fragment is detached. The
	 * receiver is registered in onResume and unregistered in onPause.
	 */
	private final GeoopBroadcastReceiver mReceiver = new GeoopBroadcastReceiver() {
		public void onReceive(android.content.Context context,
				android.content.Intent intent) {
			if (isAdded()) {
				mNote = ((INoteFragment) getActivity()).getNote();
				fillData();
			}
		};
	};

	private void fillData() {
		if (mNote != null) {
			LoggedUser user = GeoopSession.getInstance().getLoggedUser();
			unitPrice
			.setVisibility(user.isHasViewRates() ? View.VISIBLE
					: View.INVISIBLE);
			// With no tasks, a saved note (id > 0) gets defaults. A unit cost that is null or not
			// positive takes the user's hourly rate; because the test is !(x > 0f), 0, -2 and NaN
			// all qualify.
			if(!hasTask){
				searchTask.setVisibility(View.GONE);
				if(mNote.getId()>0){
					if(mNote.getUnitCost() == null || !(mNote.getUnitCost() > 0f)) {
						mNote.setUnitCost(user.getHourlyRate());
					}
					if(TextUtils.isEmpty(mNote.getDescription())){
						mNote.setDescription("Default charge rate");
					}
					// This runs on every refresh, so with no tasks only an empty item code gets
					// the default here.
					if(TextUtils.isEmpty(mNote.getItemCode())){
						mNote.setItemCode("Default rate");
					}

				}
			}else {
				searchTask.setVisibility(View.VISIBLE);
			}
			// A quote that already has charges keeps its rate
			mIsLocked = mNote.getStatusEnumerated() == Note.Status.QUOTE
					&& mNote.getChargesCount() > 0;

			// The same lock flag blocks the rate picker in showSearchTask.
			unitPrice.setEnabled(!mIsLocked);

			unitPrice.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					mIsLocked ? R.drawable.ic_action_locked_dark_small : 0, 0);

			timeStarted.setText(DateTime.getTodayorDate(mNote.getStartTime()));

			// Locale.ENGLISH keeps the dot separator so onPositiveClick can parse the text back:
			// 1.5 shows as "1.50". A negative quantity leaves the previous text in place.
			if(mNote.getQuantity() >= 0){
				editTextQuantity.setText(String.format(Locale.ENGLISH,"%.2f", mNote.getQuantity()));
			}
			Float unit = mNote.getUnitCost();
			// A null unit cost is shown as "0.00".
			unitPrice.setText(String.format(Locale.ENGLISH,"%.2f", unit != null ? unit.floatValue() : 0F));
		}
	}

	/**
	 * The arguments are read back in onCreateView, where saved instance state takes precedence
	 * over them.
	 */
	public static NoteChargeFragment newInstance(int mode, long customerId, long billingClientId) {
		Bundle bundle = new Bundle();
		bundle.putInt("mode", mode);
		bundle.putLong("customer_id", customerId);
		bundle.putLong("billing_client_id", billingClientId);
		NoteChargeFragment frag = new NoteChargeFragment();
		frag.setArguments(bundle);
		return frag;
	}

	private void setStartTime() {
		DateTimePicker picker = DateTimePicker.newInstance();
		picker.setTime(mNote.getStartTime());
		picker.setOnTimeSelectedListener(this);
		DialogUtils.hideAndShow(getFragmentManager(), picker);
	}

	private void showSearchTask() {
		// The picker opens only for a note that is unlocked and not invoiced. withNone is false
		// when the host is an EditTimerActivity.
		if (!mIsLocked && !mNote.isInvoiced()) {
			boolean withNone = !(getActivity() instanceof EditTimerActivity);
			RatePickerDialogFragment frag = RatePickerDialogFragment.newInstance(mCustomerId,
					_billingClientId, withNone);
			frag.setOnDismissListener(this);
			frag.setStyle(DialogFragment.STYLE_NO_TITLE,	R.style.Theme_Sherlock_Light_Dialog);
			DialogUtils.hideAndShow(getFragmentManager(), frag);
		}
	}

	private void showTextEntry(int id, int[] viewIds, String[] values,
							   int layoutId, int title) {
		TextEntryDialog dialog = TextEntryDialog.newInstance(title, viewIds,
				values, layoutId, id);
		dialog.setOnDismissListener(this);
		DialogUtils.hideAndShow(getFragmentManager(), dialog);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LoggedUser user = GeoopSession.getInstance().getLoggedUser();
		hasTask = user != null &&  user.getTasks() != null && !user.getTasks().isEmpty();
		mNote = ((INoteFragment) getActivity()).getNote();
		// Loader id 0. onCreateLoader reads the ids set in onCreateView, which has already run by
		// this point.
		LoaderManager.getInstance(this).initLoader(0, null, this);
	}

	@Override
	public void onClick(View v) {
		int resid = -1;
		switch (v.getId()) {
			case R.id.unit_price_charge:
				resid = R.string.enter_charge_rate;
				showTextEntry(PRICE_ID, new int[] { R.id.edit_text },
						new String[]{Utils.transformUnitCostIntoString(mNote.getUnitCost())},
						R.layout.edit_number_entry_form, resid);
				break;
			case R.id.editTextQuantity:
				resid = R.string.enter_quantity;
				showTextEntry(QUANTITY_ID, new int[] { R.id.edit_text },
						new String[] { String.format(Locale.ENGLISH,"%.2f",
								mNote.getQuantity()) },
						R.layout.edit_number_entry_form, resid);
				break;
			case R.id.timeStarted:
				setStartTime();
				break;
			case R.id.search_task:
				showSearchTask();
				// The sync status is set to 1 whether or not the picker was actually shown.
				mNote.setSynchStatus(1);
				break;
			case R.id.item_code:
				resid = R.string.enter_rate_code;
				showTextEntry(ITEM_CODE_ID, new int[] { R.id.edit_text },
						new String[] {mNote.getItemCode()},
						R.layout.edit_text_entry_form, resid);
				break;
			default:
				break;
		}

	}

	@Override
	public Loader<List<Task>> onCreateLoader(int id, Bundle bundle) {
		// The customer and billing client ids scope the task query, and its result arrives in
		// onLoadFinished.
		return new TasksLoader(getActivity(), mCustomerId, _billingClientId, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		if (bundle != null) {
			mCustomerId = bundle.getLong("customer_id");
			_billingClientId = bundle.getLong("billing_client_id");
		}

		// Ids saved in onSaveInstanceState overwrite those taken from the arguments.
		if (savedInstanceState != null) {
			mCustomerId = savedInstanceState.getLong("customer_id");
			_billingClientId = savedInstanceState.getLong("billing_client_id");
		}


		View view = inflater
				.inflate(R.layout.note_charge_fragment, container, false);
		return view;
	}

	@Override
	public void onDismiss() {
		// The host is told about the change first. The broadcast for the note's URI also reaches
		// this fragment's own receiver while it is registered, so the note is re-fetched; the
		// direct fillData repaints at once.
		if (isAdded()) {
			((INoteFragment) getActivity()).noteModified(mNote);
			GeoopBroadcastReceiver.sendBroadcast(getActivity(),
					com.jalvatra.geoopmobee.api.v2.provider.DefaultContract.Note
							.buildNoteIdUri(mNote.getId()));
			fillData();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mReceiver.unregister(getActivity());
	}

	@Override
	public void onNegativeClick(int id) {

	}

	@Override
	public void onPositiveClick(View v, int id) {
		// Any confirmed entry sets the sync status to 1 before the value is parsed.
		mNote.setSynchStatus(1);
		String value = ((TextView) v.findViewById(R.id.edit_text)).getText()
				.toString();
		switch (id) {
			case PRICE_ID:
				try {
					// Empty text clears the unit cost. Text that does not parse is logged and also
					// clears it, and either way the item code becomes "Manual rate".
					mNote.setUnitCost(TextUtils.isEmpty(value) ? null : Float.valueOf(value));
				} catch (Exception e) {
					GeoopApplication.getBugTraker().logAndSendError(e);
					mNote.setUnitCost(null);
				}
				mNote.setItemCode("Manual rate");
				break;
			case QUANTITY_ID:
				try {

					mNote.setQuantity(Float.valueOf(value));

				} catch (Exception e) {
					// Unparseable quantity such as "abc" becomes 0, shown as "0.00".
					mNote.setQuantity(0F);
				}
				break;
			case ITEM_CODE_ID:
				mNote.setItemCode(value);
				// A typed item code drops the linked task.
				mNote.setTask(null);
				break;
		}
		fillData();
	}

	@Override
	public void onResume() {
		super.onResume();
		GeoopBroadcastReceiver.register(getActivity(), "/notes/.*", mReceiver);
		fillData();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("customer_id", mCustomerId);
		outState.putLong("billing_client_id", _billingClientId);
	}

	@Override
	public void onTimeSelected(long millis) {
		mNote.setStartTime(millis);
		// No direct repaint here: the view updates when this broadcast reaches the receiver
		// registered in onResume.
		GeoopBroadcastReceiver.sendBroadcast(getActivity(),
				DefaultContract.Note.buildNoteIdUri(mNote.getId()));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Failures while wiring the listeners are logged rather than thrown.
		try{
			searchTask.setOnClickListener(this);
			editTextQuantity.setOnClickListener(this);
			unitPrice.setOnClickListener(this);
			timeStarted.setOnClickListener(this);
		}catch(Exception e){
			GeoopApplication.getBugTraker().logAndSendError(e);
		}
	}

	/**
	 * Calls made before onCreateView are overwritten there if arguments exist.
	 */
	public void setBillingClientId(long billingId) {
		_billingClientId = billingId;
	}

	public void setCustomerId(long customerId) {
		mCustomerId = customerId;
	}

	@Override
	public void onLoadFinished(Loader<List<Task>> loader, List<Task> data) {
		// A null or empty list counts as no tasks.
		this.hasTask = data!=null && data.size() > 0;
		fillData();
	}

	@Override
	public void onLoaderReset(Loader<List<Task>> loader) {

	}

}
