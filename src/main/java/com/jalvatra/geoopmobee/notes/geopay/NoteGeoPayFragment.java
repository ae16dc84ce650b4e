/*
 * Lets the user fill in and send a GeoPay payment request for a job, or resend an existing one.
 * onViewCreated takes the rates from the host activity and wires the click handlers; onResume
 * pulls the job, mode and note from the activity, registers an observer for payment changes, and
 * starts a charges-summary loader. When the summary arrives, the outstanding balance becomes the
 * proposed amount and updateUi refreshes every field. The collect button either validates the form
 * and stores a new note locally, or dispatches a resend request; both paths finish the activity.
 * onPause removes the observer registrations that onResume added.
 */
package com.jalvatra.geoopmobee.notes.geopay;

import android.app.Activity;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.loaders.ChargesSummaryLoader;
import com.jalvatra.geoopmobee.api.v2.models.ChargesSummary;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.api.v2.service.BaseAction;
import com.jalvatra.geoopmobee.api.v2.service.notes.CreateModifyNoteLocalCommand;
import com.jalvatra.geoopmobee.api.v2.service.payments.ResendGeoPayRemoteCommand;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.dialogs.DialogUtils;
import com.jalvatra.geoopmobee.dialogs.ITextEntryDialog;
import com.jalvatra.geoopmobee.dialogs.TextEntryDialog;
import com.jalvatra.geoopmobee.utils.Utils;
import com.jalvatra.retrofit2.geopay.GeoPayRates;
import com.jalvatra.retrofit2.geopay.ResendGeoPayRequest;

import java.util.ArrayList;

import roboguice.inject.InjectView;

public class NoteGeoPayFragment extends RoboSherlockFragment implements
		ITextEntryDialog {

	@InjectView(R.id.amount)
	private TextView paymentAmount;
	@InjectView(R.id.description)
	private TextView description;
	@InjectView(R.id.feesCheckBox)
	private CheckBox feesCheckBox;
	@InjectView(R.id.smsCheckBox)
	private CheckBox smsCheckBox;
	@InjectView(R.id.emailCheckBox)
	private CheckBox emailCheckBox;
	@InjectView(R.id.collectPaymentBtn)
	private Button collectPaymentBtn;
	@InjectView(R.id.tip)
	private TextView tip;
	@InjectView(R.id.channels_container)
	private LinearLayout channelsContainer;

	private Job mJob;
	private Note mNote;
	/**
	 * Form ids passed to TextEntryDialog and returned in onPositiveClick, which uses them to
	 * decide which field receives the entered text.
	 */
	private final int DESCRIPTION_FORM = 0;
	private final int AMOUNT_FORM = 1;
	private boolean mEditMode;
	private GeoPayRates rates;
	/**
	 * Amount shown in the amount field; it comes from the charges summary in collect mode, from
	 * the note's quantity in edit mode, or from the amount dialog.
	 */
	private float balance = 0;

	/**
	 * Gathers every failure before reporting, so both problems appear in one message; an empty
	 * amount field makes Float.valueOf throw and counts as an amount error.
	 */
	private boolean checkFields() {
		String messageTitle = "Please correct the following field";
		ArrayList<String> errorList = new ArrayList<String>();
		boolean formAccepted = true;
		/**
		 * Valiation of Payment amount Field
		 */
		String paymentAmountStr = paymentAmount.getText().toString();
		try {
			float collectAmount = Float.valueOf(paymentAmountStr);
			if (!Utils.validateValue((float) collectAmount)) {
				errorList.add(getString(R.string.geopay_amount_validation_message));
			}
		} catch (NumberFormatException e) {
			errorList.add(getString(R.string.geopay_amount_validation_message));
		}

		/**
		 * Validation of GeoPay channels (e-mail and/or SMS) at least one has to
		 * be selected
		 */
		if (!Utils.validateAtLeastOneCheckBoxIsSelected(new CheckBox[] {
				emailCheckBox, smsCheckBox })) {
			errorList
					.add(getString(R.string.geopay_channel_validation_message));
		}

		int listSize = errorList.size();
		formAccepted = (listSize == 0);
		if (!formAccepted) {
			// With two errors the title becomes "Please correct the following fields: A, B", and
			// with one it becomes "Please correct the following field: A", with no trailing comma.
			messageTitle += (listSize > 1) ? "s" : "";
			messageTitle += ": ";
			for (int counter = 0; counter < listSize; counter++) {
				messageTitle += errorList.get(counter)
						+ ((counter < (listSize - 1)) ? ", " : "");
			}
			Utils.showValidationErrorMessage(messageTitle, getActivity());
		}
		return formAccepted;
	}

	private void initLoaders() {
		getLoaderManager().initLoader(-1853721756, null,
				_chargesSummaryLoaderCallback);
	}

	private void insertAmount(float balance) {
		// A negative balance, such as invoice 100 and payments 120 giving -20, leaves whatever
		// text the field already holds.
		if (balance < 0) {
			return;
		}
		// String concatenation of a float gives forms such as "80.0".
		paymentAmount.setText("" + balance);
	}

	private void insertDescriptions() {
		if (mEditMode) {
			description.setText(mNote.getDescription());
		}
	}

	private void insertRates(GeoPayRates rates) {

		// Fills the fee label with the four rounded markup figures taken from the rates in their
		// fixed order.
		String text = String.format(
				getResources().getString(R.string.fees),
				"" + rates.getCustomerMarkupRounded(),
				"" + rates.getFixedMarkupRounded(),
				"" + rates.getClientMarkupRounded(),
				"" + rates.getTotalMarkupRounded());
		feesCheckBox.setText(text);

	}

	public static NoteGeoPayFragment newInstance() {
		return new NoteGeoPayFragment();
	}

	private void restartLoaders() {
		// restartLoader drops the current summary loader and creates a new one, so onCreateLoader
		// reads mJob afresh.
		getLoaderManager().restartLoader(-1853721756, null,
				_chargesSummaryLoaderCallback);
	}

	/**
	 * Guards the Float.valueOf call in setCollectPaymentText, which would otherwise throw on an
	 * empty or non-numeric amount.
	 */
	private boolean hasParsableAmount() {
		try {
			Float.valueOf(paymentAmount.getText().toString());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private void setCollectPaymentText(GeoPayRates rates) {
		if (!mEditMode) {
			// With fees added, the label shows the amount, the two markups, the upper-cased
			// currency and the total computed from the amount; otherwise it shows only the
			// currency and the amount.
			if (feesCheckBox.isChecked() && hasParsableAmount()) {
				collectPaymentBtn.setText(String.format(
						getResources().getString(
								R.string.collect_geopay_with_rates),
						paymentAmount.getText().toString(),
						"" + rates.getCustomerMarkupRounded(),
						"" + rates.getFixedMarkupRounded(),
						rates.stripe_currency.toUpperCase(),
						"" + rates.getTotalRounded(Float.valueOf(paymentAmount
								.getText().toString()))));
			} else {
				collectPaymentBtn.setText(String.format(
						getResources().getString(R.string.collect_geopay),
						rates.stripe_currency.toUpperCase(), paymentAmount
								.getText().toString()));
			}
		} else {
			collectPaymentBtn.setText(getResources().getString(
					R.string.geopay_resend));
		}

	}

	private void updateCheckBoxes() {
		// Only an existing note has stored choices; in collect mode the boxes keep whatever the
		// user set.
		if (mEditMode) {
			feesCheckBox.setChecked(mNote.getGeoPayAddFees());
			smsCheckBox.setChecked(mNote.getGeoPaySmsChannel());
			emailCheckBox.setChecked(mNote.getGeoPayEmailChannel());
		}

	}

	/**
	 * The button text depends on the amount, so insertAmount has to run before
	 * setCollectPaymentText.
	 */
	private void updateUi() {
		insertAmount(balance);
		insertRates(rates);
		setCollectPaymentText(rates);
		updateCheckBoxes();
		insertDescriptions();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.note_geopay_fragment, container, false);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removes both registrations made in onResume so that no change arrives while the fragment
		// is paused.
		getActivity().getContentResolver().unregisterContentObserver(observer);
		((NoteGeoPayActivity) getActivity()).unregisterContentObserver(observer);
	}

	@Override
	public void onPositiveClick(View v, int form) {
		// The dialog's view contains the edit_text id that was passed to
		// TextEntryDialog.newInstance.
		TextView editText = (TextView) v.findViewById(R.id.edit_text);
		String text = "";
		CharSequence value = editText.getText();
		if (value != null)
			text = editText.getText().toString();
		switch (form) {
		case DESCRIPTION_FORM:
			description.setText(text);
			break;
		case AMOUNT_FORM:
			try {
				// A valid value only updates balance; updateUi then writes it to the field and
				// recomputes the button text.
				balance = Float.parseFloat(text);
				updateUi();
			} catch (Exception e) {
				// The amount field is left as it was, and the error icon shows on it instead.
				paymentAmount.setError("Please enter a valid amount",
						getResources().getDrawable(R.drawable.icon_notice));
			}
			break;

		}

	}

	@Override
	public void onResume() {
		super.onResume();
		NoteGeoPayActivity activity = ((NoteGeoPayActivity) getActivity());
		mJob = activity.getJob();
		mEditMode = activity.getEditMode();
		// In edit mode the fee and channel choices are hidden and the amount is fixed to the
		// note's quantity, so this path needs a non-null note from the activity.
		if (mEditMode) {
			feesCheckBox.setVisibility(View.GONE);
			channelsContainer.setVisibility(View.GONE);
			mNote = activity.getNote();
			balance = mNote.getQuantity();
		}
		tip.setText(getResources().getString(
				R.string.geopay_note1,
				mEditMode ? getResources().getString(R.string.geopay_resend)
						: getResources().getString(R.string.geopay_collect)));
		// The true flag also reports changes under descendant URIs of the payments URI.
		getActivity().getContentResolver().registerContentObserver(
				DefaultContract.Payment.CONTENT_URI, true, observer);
		activity.registerContentObserver(observer);
		// initLoader reuses an existing summary loader on later resumes; a new fetch comes only
		// through the observer's restartLoaders.
		initLoaders();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The rates must be set before any listener below or updateUi uses them.
		rates = ((NoteGeoPayActivity) getActivity()).getRates();
		description.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TextEntryDialog dialog = TextEntryDialog
						.newInstance(
								R.string.note_enter_description,
								new int[] {
									R.id.edit_text
								},
								new String[] {
										description
												.getText()
												.toString()
								},
								R.layout.edit_text_entry_form,
								DESCRIPTION_FORM);
				dialog.setOnDismissListener(NoteGeoPayFragment.this);
				dialog.setCancelable(false);
				DialogUtils.hideAndShow(getFragmentManager(), dialog);
			}
		});

		paymentAmount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TextEntryDialog dialog = TextEntryDialog
						.newInstance(
								R.string.payment_amount_dialog_title,
								new int[] {
									R.id.edit_text
								},
								new String[] {
										paymentAmount
												.getText()
												.toString()
								},
								R.layout.edit_number_entry_form,
								AMOUNT_FORM);
				dialog.setOnDismissListener(NoteGeoPayFragment.this);
				dialog.setCancelable(false);
				// The amount can only be edited in collect mode; in edit mode a tap creates the
				// dialog but never shows it.
				if (!mEditMode)
					DialogUtils.hideAndShow(getFragmentManager(), dialog);

			}
		});

		collectPaymentBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!mEditMode) {
					if (checkFields()) {
						saveNote(true);
					}
				} else {
					resendNote(true);
				}
			}
		});

		feesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Ticking or clearing the fee box switches the button between the fee-inclusive
				// and plain labels.
				setCollectPaymentText(rates);
			}
		});

	}

	private ContentObserver observer = new ContentObserver(new Handler(
			Looper.getMainLooper())) {
		public void onChange(boolean selfChange) {
			// onChange is posted to the main looper and may run after the fragment has been
			// detached, where getActivity would be null.
			if (isAdded()) {
				mJob = ((NoteGeoPayActivity) getActivity()).getJob();
				restartLoaders();
			}
		}
	};
	/**
	 * Objects and Callbacks for Fetching Summary
	 */
	private final LoaderManager.LoaderCallbacks<ChargesSummary> _chargesSummaryLoaderCallback = new LoaderManager.LoaderCallbacks<ChargesSummary>() {

		@Override
		public Loader<ChargesSummary> onCreateLoader(final int id,
				final Bundle bundle) {
			// Returns no loader when the activity has no job yet.
			if (mJob != null) {
				return new ChargesSummaryLoader(GeoopApplication.instance(),
						mJob.getId());
			}
			return null;
		}

		@Override
		public void onLoadFinished(final Loader<ChargesSummary> listLoader,
				final ChargesSummary summary) {
			if (isAdded()) {
				if (summary != null) {
					// In edit mode the note's quantity set in onResume is kept instead of the
					// computed balance.
					if (!mEditMode) {
						balance = summary.getInvoiceTotal()
								- summary.getPaymentsTotal();
					}
				}
				// Runs even when the summary is null, so the fields are still filled from the
				// current balance and rates.
				updateUi();
			}
		}

		@Override
		public void onLoaderReset(final Loader<ChargesSummary> listLoader) {
		}

	};

	public void resendNote(boolean moveBack) {
		ResendGeoPayRequest resendGeoPayRequest = new ResendGeoPayRequest();
		// The resend is keyed by the note's id and carries the possibly edited description.
		resendGeoPayRequest.payment_id = mNote.getId();
		resendGeoPayRequest.description = description.getText().toString();
		BaseAction resendGeoPayAction = new ResendGeoPayRemoteCommand(
				resendGeoPayRequest);
		resendGeoPayAction.setOnExtraThread(true);
		resendGeoPayAction.dispatchAction();
		if (moveBack) {
			Activity activity = getActivity();
			activity.finish();
		}

	}

	public void saveNote(boolean moveBack) {

		// checkFields has already parsed this text successfully on the button path, so it is not
		// expected to throw here.
		float itemValue = Float.valueOf(paymentAmount.getText().toString()
				.trim());
		Note note = new Note(true);

		note.setGeoPayAddFees(feesCheckBox.isChecked());
		note.setGeoPaySmsChannel(smsCheckBox.isChecked());
		note.setGeoPayEmailChannel(emailCheckBox.isChecked());
		note.setDescription(description.getText().toString());

		note.setQuantity(itemValue);

		// Links the new note to the current job, which may have been refreshed by the observer
		// since the screen opened.
		note.setJob(mJob.getId());

		CreateModifyNoteLocalCommand createModifyNoteCommand = new CreateModifyNoteLocalCommand(
				note, 1);
		createModifyNoteCommand.dispatchAction();
		// Finishing returns to the previous screen right after the command has been dispatched.
		if (moveBack) {
			Activity activity = getActivity();
			activity.finish();
		}

	}

	@Override
	public void onNegativeClick(int formId) {

	}
}
