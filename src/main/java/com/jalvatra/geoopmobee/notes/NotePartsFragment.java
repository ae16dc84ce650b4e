/*
 * Edits the part fields of the host activity's note (item code, quantity, unit price) and shows
 * whether a parts list is available. onAttach and onActivityCreated take the note from the
 * activity, which must implement INoteFragment. Field clicks open a part picker or a text entry
 * dialog; onPositiveClick writes the entered value into the note, and onDismiss reports the note
 * to the activity and redraws. A parts loader drives the parts area. If its first result is empty,
 * a RetrievePartsAction fetches parts and the loader restarts when it completes. A receiver on
 * "/notes/.*", registered between onResume and onPause, re-reads the note and redraws.
 */
package com.jalvatra.geoopmobee.notes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.jalvatra.geoopmobee.GeoopBroadcastReceiver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.loaders.PartsLoader;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.models.Part;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.api.v2.service.BaseAction;
import com.jalvatra.geoopmobee.api.v2.service.BaseActionResult;
import com.jalvatra.geoopmobee.api.v2.service.Parts.RetrievePartsAction;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.dialogs.DialogUtils;
import com.jalvatra.geoopmobee.dialogs.ITextEntryDialog;
import com.jalvatra.geoopmobee.dialogs.TextEntryDialog;
import com.jalvatra.geoopmobee.utils.Utils;

import java.util.List;

import roboguice.inject.InjectView;

public class NotePartsFragment extends RoboSherlockFragment implements
		ITextEntryDialog, View.OnClickListener,
		LoaderManager.LoaderCallbacks<List<Part>>,
		DismissableDialog.OnDismissListener {

	@InjectView(R.id.search_code)
	private View search_code;
	@InjectView(R.id.part_code)
	private TextView code;
	@InjectView(R.id.part_price)
	private TextView price;
	@InjectView(R.id.part_quantity)
	private TextView quantity;

	@InjectView(R.id.parts_none)
	private View noParts;

	@InjectView(R.id.empty)
	private View empty;

	@InjectView(R.id.progress_container)
	private View progress;

	@InjectView(R.id.part_selection)
	private View partsSelection;

	/**
	 * Makes the web retrieval run at most once per fragment instance; a later empty result shows
	 * the no-parts state instead of fetching again.
	 */
	private boolean mLoadedFromWeb = false;

	private Note mNote;

	private INoteFragment mParent;

	private long mCustomerId;
	private long _billingClientId;;
	private int mMode;
	/**
	 * Recomputed by each fillData call; onClick reads it to decide whether the part picker may
	 * open.
	 */
	private boolean mIsLocked;
	/**
	 * Kept on the instance so the mode 1 reset in onCreateView runs once, even if the view is
	 * created again.
	 */
	private boolean mModeApplied;

	private void fillData() {

		if (mNote != null) {

			boolean hasViewRates = GeoopSession.getInstance().getLoggedUser().isHasViewRates();
			// Without the view-rates permission, price and code become INVISIBLE rather than GONE,
			// so they still take up layout space.
			price.setVisibility(hasViewRates ? View.VISIBLE : View.INVISIBLE);
			code.setVisibility(hasViewRates ? View.VISIBLE : View.INVISIBLE);

			code.setText(mNote.getItemCode());
			quantity.setText(String.valueOf(mNote.getQuantity()));
			// A null unit cost is shown as empty text.
			price.setText((mNote.getUnitCost() != null ? String
					.valueOf(mNote.getUnitCost()) : ""));
			
			// The note is locked when it is a quote that already has charges. For example, QUOTE
			// with 2 charges locks, while QUOTE with 0 charges or DEFAULT with any count stays
			// editable. Locking disables code and price and shows a lock icon on their right;
			// quantity stays editable either way.
			mIsLocked = mNote.getStatusEnumerated() == Note.Status.QUOTE && mNote.getChargesCount() > 0;
			
			if(mIsLocked){
				code.setEnabled(false);
				code.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_locked_dark_small, 0);
				price.setEnabled(false);
				price.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_locked_dark_small, 0);
			}else{
				code.setEnabled(true);
				code.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				price.setEnabled(true);
				price.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
		}
	}

	private void initLoader() {
		getLoaderManager().initLoader(PartsLoader.LOADER_ID, null, this);
	}

	/**
	 * Stores the arguments that onCreateView reads back; passing mode 1 makes that first view
	 * creation reset the note to a new part.
	 */
	public static NotePartsFragment newInstance(int mode,
			long customerId, long billingKey) {
		Bundle arguments = new Bundle();
		arguments.putInt("mode", mode);
		arguments.putLong("customer_id", customerId);
		arguments.putLong("billing_client_id", billingKey);
		NotePartsFragment ret = new NotePartsFragment();
		ret.setArguments(arguments);
		return ret;
	}
	
	private void restartLoader(){
		getLoaderManager().restartLoader(PartsLoader.LOADER_ID, null, this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initLoader();
		// The note is read again here in case the activity did not have it at onAttach; a null
		// result keeps any earlier note instead of clearing it.
		Note tmp = mParent.getNote();
		if (tmp != null) {
			mNote = tmp;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast fails with a ClassCastException if the activity does not implement
		// INoteFragment.
		mParent = (INoteFragment) activity;
		Note tmp = mParent.getNote();
		if (tmp != null) {
			mNote = tmp;
		}
	}

	@Override
	public void onClick(View v) {

		// These defaults serve the three field cases. Only part_code swaps in the text layout;
		// quantity and price keep the number entry layout.
		int title_id = 0;
		int layout_id = R.layout.edit_number_entry_form;
		String[] value = null;
		int[] ids = null;
		boolean popup = false;

		switch (v.getId()) {
		case R.id.search_code:

			// The picker opens only when the note is neither locked nor invoiced. Opening it
			// already sets sync status 1, before any part is chosen.
			if (!mIsLocked && !mNote.isInvoiced()) {
				PartPickerDialogFragment newFragment = new PartPickerDialogFragment();
				newFragment.setOnDismissListener(this);
				newFragment.setStyle(PartPickerDialogFragment.STYLE_NO_TITLE,
						R.style.Theme_Sherlock_Light_Dialog);

				DialogUtils.hideAndShow(getFragmentManager(), newFragment);

				mNote.setSynchStatus(1);
			}

			break;
		case R.id.part_code:
			ids = new int[] { R.id.edit_text };
			layout_id = R.layout.edit_text_entry_form;
			title_id = R.string.enter_part_code;
			value = new String[] { mNote.getItemCode() };
			popup = true;
			break;
		case R.id.part_quantity:
			ids = new int[] { R.id.edit_text };
			title_id = R.string.enter_quantity;
			value = new String[] { String.valueOf(mNote.getQuantity()) };
			popup = true;
			break;
		case R.id.part_price:
			ids = new int[] { R.id.edit_text };
			title_id = R.string.enter_sale_price;
			value = new String[] { Utils.transformUnitCostIntoString(mNote
					.getUnitCost()) };
			popup = true;
			break;
		}

		// The clicked view's id is passed as the dialog's resource id; onPositiveClick switches on
		// it to know which field to update.
		if (popup) {
			TextEntryDialog tmp = TextEntryDialog.newInstance(title_id, ids,
					value, layout_id, v.getId());
			tmp.setOnDismissListener(this);
			DialogUtils.hideAndShow(getFragmentManager(), tmp);
		}

	}

	/**
	 * Create the loader that contains the list of parts
	 * 
	 */
	@Override
	public Loader<List<Part>> onCreateLoader(int id, Bundle args) {
		// The id and args bundle are ignored, so initLoader and restartLoader always get the same
		// kind of loader.
		return new PartsLoader(getActivity(), null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Bundle args = getArguments();

		if (args != null) {
			mCustomerId = args.getLong("customer_id");
			_billingClientId = args.getLong("billing_client_id");
			mMode = args.getInt("mode");
		}

		// Saved state is read after the arguments, so its values win when both are present.
		if (savedInstanceState != null) {
			mCustomerId = savedInstanceState.getLong("customer_id");
			_billingClientId = savedInstanceState.getLong("billing_client_id");
			mMode = savedInstanceState.getInt("mode");
		}

		// Mode 1 resets the note to a new invoiced part with quantity 1, default status and a
		// start time in seconds, e.g. 1700000000123 ms becomes 1700000000. This runs only on the
		// first view creation, not on recreation from saved state or the back stack.
		if (mMode == 1 && mNote != null && savedInstanceState == null && !mModeApplied) {
			mModeApplied = true;
			mNote.setNoteType(Note.NoteType.PART.toString());
			mNote.setQuantity(1.0F);
			mNote.setStatus(Note.Status.DEFAULT.toString());
			mNote.setInvoice(true);
			mNote.setStartTime(new java.util.Date().getTime() / 1000);
			GeoopBroadcastReceiver.sendBroadcast(getActivity(), DefaultContract.Note.buildNoteIdUri(mNote.getId()));
		}

		return inflater
				.inflate(R.layout.note_parts_fragment, container, false);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mParent = null;
	}

	@Override
	public void onDismiss() {
		// The dialog can be dismissed after the fragment is removed; the check skips view updates
		// then. mParent is also null once onDetach has run.
		if (isAdded()) {
			if (mParent != null) {
				mParent.noteModified(mNote);
			}
			fillData();
		}
	}

	@Override
	public void onNegativeClick(int resource_id) {
		// There's no negative click behavior
	}

	@Override
	public void onPause() {
		super.onPause();
		mReceiver.unregister(getActivity());
	}

	@Override
	public void onPositiveClick(View source, int resource_id) {
		String entry;
		// Sync status 1 is set on every positive click, even when the value is unchanged or the
		// text is null.
		mNote.setSynchStatus(1);
		CharSequence sequence = ((TextView) source
				.findViewById(R.id.edit_text)).getText();
		if (sequence != null) {
			entry = sequence.toString();
			switch (resource_id) {
			case R.id.part_code:
				mNote.setItemCode(entry);
				break;
			case R.id.part_quantity:
				// Float.valueOf throws on text such as "abc" or an empty string; quantity then
				// falls back to 0.0, and price falls back to null, which fillData shows as empty
				// text.
				try {
					mNote.setQuantity(Float.valueOf(entry));
				} catch (Exception ex) {
					mNote.setQuantity(0.0F);
				}
				break;
			case R.id.part_price:
				try {
					mNote.setUnitCost(Float.valueOf(entry));
				} catch (Exception ex) {
					mNote.setUnitCost(null);
				}
				break;
			}
		}
		fillData();
	}

	@Override
	public void onLoaderReset(Loader<List<Part>> loader) {
	}
	
	

	@Override
	public void onResume() {
		super.onResume();
		GeoopBroadcastReceiver.register(getActivity(), "/notes/.*", mReceiver);
		// This redraw uses the note already held; only the attach and activity-created callbacks
		// and the receiver re-read it from the activity.
		fillData();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("customer_id", mCustomerId);
		outState.putLong("billing_client_id", _billingClientId);
		outState.putInt("mode", mMode);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		search_code.setOnClickListener(this);
		// The first state is the empty placeholder with the selection hidden, until onLoadFinished
		// reports what the loader found.
		empty.setVisibility(View.VISIBLE);
		noParts.setVisibility(View.GONE);
		partsSelection.setVisibility(View.GONE);

		code.setOnClickListener(this);
		quantity.setOnClickListener(this);
		price.setOnClickListener(this);

	}

	@Override
	public void onLoadFinished(Loader<List<Part>> loader, List<Part> data) {
		// Three outcomes. The first empty result shows progress and fetches from the web. A later
		// empty result shows the no-parts message with the selection visible. Any data shows the
		// selection and leaves the noParts and progress views as they were.
		boolean hasData = (data != null && data.size() > 0);

		if (!hasData && !mLoadedFromWeb) {

			empty.setVisibility(View.VISIBLE);
			noParts.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
			partsSelection.setVisibility(View.GONE);

			mLoadedFromWeb = true;

			BaseAction action = new RetrievePartsAction();
			action.setBaseActionCompletedListener(new BaseAction.IBaseActionCompleted() {

				@Override
				public void onBaseActionCompleted(BaseAction action,
						BaseActionResult result_type) {					
					// Completion can arrive after the fragment is gone, so the loader restarts
					// only while the fragment is added; onLoadFinished then runs again with
					// mLoadedFromWeb already true.
					if (isAdded()) {
						restartLoader();
					}
				}
			});
			action.dispatchAction();

		} else if (!hasData) {

			empty.setVisibility(View.GONE);
			noParts.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
			partsSelection.setVisibility(View.VISIBLE);

		} else {
			empty.setVisibility(View.GONE);
			partsSelection.setVisibility(View.VISIBLE);
		}
	}

	private final GeoopBroadcastReceiver mReceiver = new GeoopBroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// mParent is cleared in onDetach, hence the check; a null note from the activity keeps
			// the current one, but the redraw still runs.
			if (mParent != null) {
				Note tmp = mParent.getNote();
				if (tmp != null) {
					mNote = tmp;
				}
				fillData();
			}
		}

	};

}
