/*
 * Shows and edits one payment note for a job. Tapping the description or the amount opens a
 * text-entry dialog, and the entered text is written back into the note. A spinner lists the
 * payment methods. On resume the fragment takes the job, the note and the edit mode from the
 * hosting NotePaymentActivity, registers one content observer and starts two loaders; any payment
 * or note change restarts both. The payments loader feeds refreshPayments and getPaymentList,
 * which share the payments, mSelectedPayment and mSelectedPaymentId fields with the spinner
 * listener. The charges loader feeds refreshSummary, which shows the totals and, outside edit
 * mode, presets the amount to the balance.
 */
package com.jalvatra.geoopmobee.notes;

import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.loaders.ChargesSummaryLoader;
import com.jalvatra.geoopmobee.api.v2.loaders.PaymentsLoader;
import com.jalvatra.geoopmobee.api.v2.models.ChargesSummary;
import com.jalvatra.geoopmobee.api.v2.models.Client;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.models.Payment;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.api.v2.service.payments.RetrievePaymentsCommandAction;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.dialogs.DialogUtils;
import com.jalvatra.geoopmobee.dialogs.ITextEntryDialog;
import com.jalvatra.geoopmobee.dialogs.TextEntryDialog;
import com.jalvatra.geoopmobee.files.AddFileFragment;
import com.jalvatra.geoopmobee.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import roboguice.inject.InjectView;

public class NotePaymentSummaryFragment extends RoboSherlockFragment implements ITextEntryDialog {

	/**
	 * Form ids passed to TextEntryDialog and handed back as formId in onPositiveClick, so the
	 * entered text goes to the right note field.
	 */
	private final int DESCRIPTION_FORM = 0;
	private final int AMOUNT_FORM = 1;

	@InjectView(R.id.description)
	private TextView description;
	@InjectView(R.id.amount)
	private TextView paymentAmount;
	@InjectView(R.id.quotes_total)
	private TextView quotesTotal;
	@InjectView(R.id.invoice_total)
	private TextView invoiceTotal;
	@InjectView(R.id.actuals_total)
	private TextView actualsTotal;
	@InjectView(R.id.payments_total)
	private TextView paymentsTotal;
	@InjectView(R.id.balance_total)
	private TextView balanceTotal;
	
	@InjectView(R.id.payment_method)
	private Spinner paymentSpinner;

	/**
	 * Payments in the same order as the spinner's names, so a spinner position indexes straight
	 * into this list.
	 */
	private ArrayList<Payment> payments;

	private Job mJob;

	private Note mNote;

	private Payment mSelectedPayment;

	/**
	 * Spinner position of the selected payment, recomputed by getPaymentList whenever it filters
	 * the list.
	 */
	private int mSelectedPaymentId;

	/**
	 * In edit mode the balance never overwrites the amount, and a CC payment locks both the amount
	 * and the spinner.
	 */
	private boolean mEditMode;

	public static NotePaymentSummaryFragment newInstance() {

		NotePaymentSummaryFragment fragment = new NotePaymentSummaryFragment();

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.note_payment_summary_fragment,
				container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		description.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				TextEntryDialog tex = TextEntryDialog.newInstance(
						R.string.note_enter_description,
						new int[] { R.id.edit_text },
						new String[] { mNote.getDescription() },
						R.layout.edit_text_entry_form, DESCRIPTION_FORM);
				tex.setOnDismissListener(NotePaymentSummaryFragment.this);
				tex.setCancelable(false);
				DialogUtils.hideAndShow(getFragmentManager(), tex);

			}
		});

		paymentAmount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				// The amount can change unless an existing note is being edited with a CC payment
				// selected; in that case only an alert is shown.
				if (!mEditMode || mSelectedPayment == null ||
						mSelectedPayment.getPaymentType() != Payment.PaymentType.CC ) {
					TextEntryDialog tex = TextEntryDialog.newInstance(
							R.string.payment_amount_dialog_title,
							new int[] { R.id.edit_text },
							new String[] { "" + mNote.getQuantity() },
							R.layout.edit_number_entry_form, AMOUNT_FORM);
					tex.setOnDismissListener(NotePaymentSummaryFragment.this);
					tex.setCancelable(false);
					DialogUtils.hideAndShow(getFragmentManager(), tex);
				} else {
					Utils.alert(getActivity(), R.string.payment_cc_no_modify_amount);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// State is read again on each resume, so changes made in the activity are picked up; the
		// host must be a NotePaymentActivity or this cast throws.
		NotePaymentActivity act = ((NotePaymentActivity) getActivity());
		
		mJob = act.getJob();
		mNote = act.getNote();
		mEditMode = act.getEditMode();

		// The same observer is registered for both URIs and their descendants, so the single
		// unregister call in onPause removes both registrations.
		getActivity().getContentResolver().registerContentObserver(
				DefaultContract.Payment.CONTENT_URI, true, observer);

		getActivity().getContentResolver().registerContentObserver(
				DefaultContract.Note.CONTENT_URI, true, observer);

		// The activity can also notify this observer directly, and onPause removes that
		// registration too.
		act.registerContentObserver(observer);

		initLoaders();
	}

	@Override
	public void onPause() {
		super.onPause();

		getActivity().getContentResolver().unregisterContentObserver(observer);

		((NotePaymentActivity) getActivity()).unregisterContentObserver(observer);
	}

	@Override
	public void onPositiveClick(View view, int formId) {
		CharSequence val = ((TextView) view.findViewById(R.id.edit_text))
				.getText();
		// Missing text becomes an empty string; for the amount form this fails to parse and ends
		// in the error branch.
		String result = (val != null) ? val.toString() : "";

		switch (formId) {

		case DESCRIPTION_FORM:
			mNote.setDescription(result);
			break;
		case AMOUNT_FORM:
			try {
				// For example "12.5" sets the quantity to 12.5, while "" or "abc" throws, leaving
				// the quantity unchanged and marking the amount field with an error.
				float nr = Float.parseFloat(result);
				mNote.setQuantity(nr);
			} catch (Exception e) {
				paymentAmount.setError("Please enter a valid amount",
						getResources().getDrawable(R.drawable.icon_notice));
			}
			break;

		}
		// Runs even after a failed parse, so the field shows the previous quantity again.
		fillData();
	}

	@Override
	public void onNegativeClick(int id) {

	}

	/**
	 * A null client is ignored; otherwise the client is passed to the nested AddFileFragment.
	 */
	private void setClientToAddFileFragment(Client mClient) {
		if (mClient == null) {
			return;
		}
		AddFileFragment fragment = (AddFileFragment) getChildFragmentManager()
				.findFragmentById(R.id.add_file_fragment);
		fragment.setClient(mClient);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result is forwarded to the nested AddFileFragment when one is present in the layout.
		AddFileFragment fragment = (AddFileFragment) getChildFragmentManager()
				.findFragmentById(R.id.add_file_fragment);
		if (fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void fillData() {
		description.setText(mNote.getDescription());
		// Locale.ENGLISH keeps a dot as the decimal separator, e.g. 12.5 shows as "12.50", which
		// Float.parseFloat reads back when the amount is edited.
		paymentAmount.setText(String.format(Locale.ENGLISH, "%.2f", mNote.getQuantity()));
	}

	private void refreshSummary(ChargesSummary summary) {
		if (summary != null) {
			quotesTotal.setText(summary.getFormattedQuotesTotal());
			actualsTotal.setText(summary.getFormattedCostsTotal());
			invoiceTotal.setText(summary.getFormattedInvoiceTotal());
			paymentsTotal.setText(summary.getFormattedPaymentsTotal());
			
			// For example, invoice 150 and payments 100 give "50.00"; payments of 200 show
			// "-50.00" but leave the quantity alone.
			float balance = summary.getInvoiceTotal() - summary.getPaymentsTotal();
			balanceTotal.setText(
					String.format(Locale.ENGLISH, "%.2f", balance));
			// Only a balance of zero or more, and only when not editing, becomes the default
			// amount, so an edited note keeps its saved amount.
			if (!(balance < 0) && !mEditMode) {
				mNote.setQuantity(balance);
			}
			fillData();
		}
	}

	private void refreshPayments(List<Payment> payments) {
		// fetch the payments from the server only once
		if ((payments == null || payments.size() == 0) && _paymentsCommand == null) {
			// The command is created at most once per fragment instance; later empty results see a
			// non-null field and don't dispatch it again.
			_paymentsCommand = new RetrievePaymentsCommandAction();
			_paymentsCommand.dispatchAction();
		}

		if (payments != null && payments.size() > 0) {

			ArrayList<String> paymentList = getPaymentList(payments);

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity(), R.layout.payment_spinner_dropdown_item,
					paymentList);

			if (paymentSpinner != null) {
				paymentSpinner.setAdapter(adapter);
				
				// Selection is applied before the listener is attached.
				paymentSpinner.setSelection(mSelectedPaymentId);
				// With a CC payment in edit mode the spinner is disabled and no listener is
				// attached, so the method can't be changed.
				if (mEditMode && mSelectedPayment != null &&
						mSelectedPayment.getPaymentType() == Payment.PaymentType.CC) {
					paymentSpinner.setEnabled(false);
					return;
				}

				paymentSpinner
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {
								// The position indexes this.payments, which was built in the same
								// order as the adapter's names.
								mSelectedPaymentId = position;
								if (NotePaymentSummaryFragment.this.payments != null
										&& position < NotePaymentSummaryFragment.this.payments.size()) {
									mSelectedPayment = NotePaymentSummaryFragment.this.payments.get(position);
									// The payment name is stored as the note's item code, which
									// getPaymentList matches by name to restore the selection
									// later.
									mNote.setItemCode(mSelectedPayment.getName());
								}
								((NotePaymentActivity)getActivity()).setIsCCPayment(
										mSelectedPayment.getPaymentType() == Payment.PaymentType.CC);
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {

							}
						});
			}
		}
	}

	/**
	 * Rebuilds this.payments from the given list and returns their names in the same order.
	 */
	private ArrayList<String> getPaymentList(List<Payment> payments) {

		if (this.payments == null) {
			this.payments = new ArrayList<Payment>();
		} else {
			this.payments.clear();
		}

		ArrayList<String> paymentsList = new ArrayList<String>();
		for (int i = 0; i < payments.size(); i++) {

			Payment payment = payments.get(i);
			String paym = mNote.getItemCode();
			if (paym != null && paym.equals(payment.getName())) {
				// If several payments share the item code's name, the last one wins.
				mSelectedPaymentId = i;
				mSelectedPayment = payment;
			}
			this.payments.add(payment);
			paymentsList.add(payment.getName());
		}

		//if in edit mode and the selected payment is not cc, remove the cc payments
		if (mEditMode && mSelectedPayment != null) {
			// With a non-CC payment selected, CC entries are dropped and the index is recomputed;
			// e.g. [Cash, CC, Cheque] with Cheque selected becomes [Cash, Cheque] with index 1.
			if (mSelectedPayment.getPaymentType() != Payment.PaymentType.CC) {
				paymentsList.clear();
				ArrayList<Payment> foo = new ArrayList<Payment>();
				for (Payment p : this.payments) {
					if (mSelectedPayment.getName().equals(p.getName())) {
						// Set before the name is added, so it equals the position the selected
						// name gets in the filtered list.
						mSelectedPaymentId = paymentsList.size();
					}
					if (p.getPaymentType() != Payment.PaymentType.CC) {
						paymentsList.add(p.getName());
						foo.add(p);
					}
				}
				this.payments = foo;
			} else {
				//keep only the selected cc payment
				this.payments.clear();
				// With a CC payment selected, the list is cut down to that payment alone, at index
				// 0.
				paymentsList.clear();
				this.payments.add(mSelectedPayment);
				paymentsList.add(mSelectedPayment.getName());
				mSelectedPaymentId = 0;
			}
		}

		return paymentsList;
	}

	private final ContentObserver observer = new ContentObserver(
			new Handler(Looper.getMainLooper())) {
		@Override
		public void onChange(boolean selfChange) {
			// Guards against changes that arrive after the fragment is detached, when getActivity
			// would give nothing to cast.
			if (isAdded()) {
				mJob = ((NotePaymentActivity)getActivity()).getJob();
				mNote = ((NotePaymentActivity)getActivity()).getNote();
				// The client is passed to AddFileFragment before the loaders reload.
				if (mJob.getClient() != null)
					setClientToAddFileFragment(mJob.getClient());
				restartLoaders();
			}

		}
	};

	private void initLoaders() {
		// initLoader reuses an existing loader and its last result on resume, whereas
		// restartLoaders drops it and loads again.
		getLoaderManager().initLoader(PaymentsLoader.LOADER_ID, null,
				_paymentsLoaderCallback);
		getLoaderManager().initLoader(
				-1853721756, null, _chargesSummaryLoaderCallback);
	}

	private void restartLoaders() {
		getLoaderManager().restartLoader(PaymentsLoader.LOADER_ID, null,
				_paymentsLoaderCallback);
		getLoaderManager().restartLoader(
				-1853721756, null,
				_chargesSummaryLoaderCallback);
	}

	private RetrievePaymentsCommandAction _paymentsCommand;

	private final LoaderManager.LoaderCallbacks<List<Payment>> _paymentsLoaderCallback = new LoaderManager.LoaderCallbacks<List<Payment>>() {

		@Override
		public Loader<List<Payment>> onCreateLoader(int id, Bundle args) {

			// Built with the application object rather than the activity.
			return new PaymentsLoader(GeoopApplication.instance());
		}

		@Override
		public void onLoadFinished(Loader<List<Payment>> loader, List<Payment> data) {
			if (isAdded()) {
				List<Payment> payments = new ArrayList<Payment>();
				// Payments whose name equals the geopay string resource are left out before the
				// list reaches the spinner.
				for (Payment payment : data) {
					if (!payment.getName().equals(
							getResources().getString(R.string.geopay))) {
						payments.add(payment);
					}
				}
				refreshPayments(payments);
			}
		}

		@Override
		public void onLoaderReset(Loader<List<Payment>> loader) {

		}
	};

	private final LoaderManager.LoaderCallbacks<ChargesSummary> _chargesSummaryLoaderCallback = new LoaderManager.LoaderCallbacks<ChargesSummary>() {

		@Override
		public Loader<ChargesSummary> onCreateLoader(int id, Bundle args) {
			// Without a job there is no id to load by, so null is returned.
			if (mJob != null)
				return new ChargesSummaryLoader(GeoopApplication.instance(), mJob.getId());
			return null;
		}

		@Override
		public void onLoadFinished(Loader<ChargesSummary> loader,
				ChargesSummary summary) {
			// Results are applied only while the fragment is attached, since refreshSummary
			// touches views and the note.
			if (isAdded()) {
				refreshSummary(summary);
			}

		}

		@Override
		public void onLoaderReset(Loader<ChargesSummary> loader) {

		}
	};

}
