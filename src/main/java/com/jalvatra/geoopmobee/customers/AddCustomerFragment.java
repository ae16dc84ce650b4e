/*
 * Edits one customer (a Client) for an add or edit activity. Tapping one of four summary
 * containers opens a text-entry dialog filled from the Client; the dialog's positive click copies
 * its fields back into the Client and redraws the summary views through fillData. The Client is
 * taken from the parent activity on attach. It can be replaced by a picked phone contact, reset by
 * Clear, or reloaded from the parent when a "/clients/.*" broadcast arrives while the fragment is
 * resumed. Saving runs the mandatory checks and then the validators, dispatches a create-or-modify
 * command and finishes the activity.
 */
package com.jalvatra.geoopmobee.customers;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.karumi.dexter.PermissionToken;
import com.jalvatra.geoopmobee.GeoopBroadcastReceiver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.Address;
import com.jalvatra.geoopmobee.api.v2.models.Client;
import com.jalvatra.geoopmobee.api.v2.service.Clients.CreateModifyClientLocalCommandAction;
import com.jalvatra.geoopmobee.api.v2.utils.ModelUtils;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.dialogs.ITextEntryDialog;
import com.jalvatra.geoopmobee.dialogs.TextEntryDialog;
import com.jalvatra.geoopmobee.utils.CursorUtils;
import com.jalvatra.geoopmobee.utils.Permissions.PermissionsListner;
import com.jalvatra.geoopmobee.utils.Permissions.PermissionsUtilities;
import com.jalvatra.geoopmobee.utils.Utils;
import com.jalvatra.geoopmobee.utils.validator.EmailValidator;
import com.jalvatra.geoopmobee.utils.validator.MobileValidator;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class AddCustomerFragment extends RoboSherlockFragment implements
		ITextEntryDialog, OnClickListener , PermissionsListner.IPermissionsListner{

	/**
	 * Form keys are handed to TextEntryDialog and come back in onPositiveClick to choose which
	 * fields to copy, so DETAILS, CONTACT, ADDRESS and INFO (0 to 3) must stay distinct.
	 */
	private static final int DETAILS_FORM = 0;
	private static final int CONTACT_FORM = 1;
	private static final int ADDRESS_FORM = CONTACT_FORM + 1;
	private static final int INFO_FORM = ADDRESS_FORM + 1;
	private static final String DIALOG = "dialog";
	/**
	 * Only matched in onActivityResult, so sharing the value 1 with CONTACT_FORM does not clash.
	 */
	private static final int PICK_CONTACT_REQUEST = 1; // The request code

	/**
	 * Set only when the host is an AddCustomerActivity; onCreateOptionsMenu and saveCustomer call
	 * getAction on it directly, so they need that host.
	 */
	private AddCustomerActivity mParent;
	/**
	 * The Client being edited and the only source fillData renders from; pick, clear, broadcast
	 * and permission callbacks all replace it wholesale.
	 */
	private Client mCustomer;

	@InjectView(R.id.email)
	private TextView email;
	@InjectView(R.id.mobile)
	private TextView mobile;
	@InjectView(R.id.phone)
	private TextView phone;
	/**
	 * Shows the formatted display address, not a single address line.
	 */
	@InjectView(R.id.visit_label)
	private TextView address;
	@InjectView(R.id.display_name)
	private TextView display_name;
	@InjectView(R.id.company)
	private TextView company;
	@InjectView(R.id.client_code)
	private TextView client_code;
	@InjectView(R.id.business_type)
	private TextView business_type;
	@InjectView(R.id.details_container)
	private View details_container;
	@InjectView(R.id.contact_container)
	private View contact_container;
	@InjectView(R.id.info_container)
	private View info_container;
	@InjectView(R.id.notes)
	private TextView notes;
	

	@InjectView(R.id.address_container)
	private View address_container;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any exception while reading the picked contact is logged and swallowed; fillData is then
		// skipped, leaving mCustomer as the partly filled new Client.
		try {
			switch (requestCode) {
			case PICK_CONTACT_REQUEST:
				if (resultCode == Activity.RESULT_OK) {
					// A successful pick starts from a fresh Client, discarding earlier edits; on
					// cancel the existing Client is only redisplayed.
					mCustomer = new Client();
					Uri contactUri = data.getData();
					handleContactData(contactUri);
				}
				fillData();
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		} catch (Exception e) {
			Ln.e(e);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof AddCustomerActivity) {
			mParent = (AddCustomerActivity) activity;
			mCustomer = mParent.getCustomer();
		}
		// Guarantees a non-null Client even without a parent or when the parent has none yet.
		if (mCustomer == null) {
			mCustomer = new Client();
		}
		setHasOptionsMenu(true);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.details_container:
			showDetailsForm(view);
			break;
		case R.id.contact_container:
			showContactForm(view);
			break;
		case R.id.address_container:
			showAddressForm();
			break;
		case R.id.info_container:
			showInfoForm(view);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
		menuInflater.inflate(R.menu.add_customer_fragment_activity, menu);
		// Clear is offered only when the parent was started with ACTION_INSERT.
		menu.findItem(R.id.clear).setVisible(
				Intent.ACTION_INSERT.equals(mParent.getAction()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.add_customer_fragment, container,
				false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().finish();
			return true;
		case R.id.save:
			saveCustomer();
			return true;
		case R.id.clear:
			clearAll();
			return true;
		case R.id.pick:
			pickContact();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so broadcasts only reload the form while it is
		// in the foreground.
		mReceiver.unregister(getActivity());
	}

	@Override
	public void onNegativeClick(int formKey) {

	}

	@Override
	public void onPositiveClick(View view, int formKey) {
		switch (formKey) {
		case DETAILS_FORM:
			mCustomer.setFirstName(getStringFromViewWithId(view,
					R.id.first_name));
			mCustomer.setLastName(getStringFromViewWithId(view, R.id.last_name));
			mCustomer.setCompanyName(getStringFromViewWithId(view, R.id.company));
			fillData();
			// Concatenates last name and company so the alert icon marks both views when both are
			// empty.
			setError(
					mCustomer.getLastName() + mCustomer.getCompanyName(),
					display_name, company);
			break;
		case CONTACT_FORM:

			mCustomer.setEmailAddress(getStringFromViewWithId(view, R.id.email));
			mCustomer.setMobileNumber(getStringFromViewWithId(view, R.id.mobile));
			mCustomer.setPhoneNumber(getStringFromViewWithId(view, R.id.phone));
			fillData();
			break;
		case ADDRESS_FORM:
			// Mutates the Client's existing Address in place; showAddressForm only opens this form
			// when getAddress is non-null.
			Address address = mCustomer.getAddress();
			address.setLine1(getStringFromViewWithId(view, R.id.visit_label));
			address.setLine2(getStringFromViewWithId(view, R.id.suburb));
			address.setCity(getStringFromViewWithId(view, R.id.city));
			address.setState(getStringFromViewWithId(view, R.id.state));
			address.setPostcode(getStringFromViewWithId(view, R.id.postcode));
			// Geocoding is tried only with a network, and any failure is ignored so the typed
			// address is still kept.
			try {
				if (GeoopApplication.isNetworkAvailable()) {
					Utils.tryGeoCodeAddress(address);
				}
			} catch (Exception e) {
			}
			fillData();
			setError(ModelUtils.getDisplayAddress(mCustomer), this.address);
			break;
		case INFO_FORM:
			mCustomer.setClientCode(getStringFromViewWithId(view, R.id.client_code));
			mCustomer.setBusinessType(getStringFromViewWithId(view, R.id.business_type));
			mCustomer.setNotes(getStringFromViewWithId(view, R.id.notes));
			fillData();
			break;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		GeoopBroadcastReceiver.register(getActivity(), "/clients/.*", mReceiver);
		fillData();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		details_container.setOnClickListener(this);
		contact_container.setOnClickListener(this);
		info_container.setOnClickListener(this);
		address_container.setOnClickListener(this);
		// The answer arrives in showPermissionGranted or showPermissionDenied, and both reload the
		// Client from the parent.
		PermissionsUtilities.askForPermissions(getActivity(),this, Manifest.permission.READ_CONTACTS);
	}

	private void clearAll() {
		mCustomer = new Client();
		fillData();
	}

	private boolean checkMandatory() {
		// Both checks run before the && so each missing part reports its own message, not just the
		// first.
		boolean summary = Utils.checkField(
				mCustomer != null ? mCustomer.getLastName()
						+ mCustomer.getCompanyName() : null,
				"Please enter Last name or Company name", getActivity());

		boolean address = Utils.checkField(
				ModelUtils.getDisplayAddress(mCustomer),
				"Please enter address details", getActivity());

		return summary && address;
	}

	private void fillData() {
		if (mCustomer == null) {
			return;
		}
		if (isAdded()) {
			String clientDisplayName = ModelUtils.getClientDisplayNameOnly(mCustomer);
			display_name.setText(clientDisplayName);
			company.setText(mCustomer.getCompanyName());
			email.setText(mCustomer.getEmailAddress());
			mobile.setText(mCustomer.getMobileNumber());
			phone.setText(mCustomer.getPhoneNumber());
			String displayAddress = ModelUtils.getDisplayAddress(mCustomer);
			// A blank or "No Address" display text leaves the view empty instead of showing
			// placeholder text.
			if (TextUtils.isEmpty(displayAddress) || displayAddress.equals("")
					|| displayAddress.equals("No Address")) {
				address.setText("");
			} else {
				address.setText(displayAddress);
			}
			
			client_code.setText(mCustomer.getClientCode());
			business_type.setText(mCustomer.getBusinessType());
			
			notes.setText(mCustomer.getNotes());
			
			// Every refresh hides the keyboard, including the one after a dialog is confirmed.
			Utils.hideKeyboard(getActivity());
		}
	}

	/**
	 * Never returns null: a missing view, null text or an exception all yield "", so setters
	 * always receive a string.
	 */
	private String getStringFromViewWithId(View view, int id) {
		String data = "";
		try {
			TextView textView = (TextView) view.findViewById(id);
			if (textView != null) {
				CharSequence text = textView.getText();
				return text != null ? text.toString() : data;
			}
		} catch (Exception e) {
			Ln.e(e);
		}
		return "";
	}

	/**
	 * Reads the picked contact row for its _ID, then fills each part from its own provider query;
	 * the phone is queried only when HAS_PHONE_NUMBER is 1.
	 */
	private void handleContactData(Uri contactUri) {
		ContentResolver resolver = getActivity().getContentResolver();
		Cursor cursor = resolver.query(contactUri, null, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					String id = cursor.getString(cursor
							.getColumnIndexOrThrow(BaseColumns._ID));
					if (cursor
							.getInt(cursor
									.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) == 1) {
						populateClientPhone(resolver, id);
					}
					populateClientEmail(resolver, id);
					populateClientCompany(resolver, contactUri);
					populateClientAddress(resolver, id);
					populateClientName(resolver, contactUri);
				}
			} finally {
				CursorUtils.closeCursorSafely(cursor);
			}
		}
	}

	private void pickContact() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(intent, PICK_CONTACT_REQUEST);
	}

	/**
	 * Each row builds a fresh Address (street, city, region, postcode; line2 is not set) and stops
	 * at the first that gives a non-empty display address, otherwise the last row's Address stays.
	 */
	private void populateClientAddress(ContentResolver resolver, String id) {
		Uri contentUri = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI;
		if (contentUri != null) {
			Cursor cursor = resolver.query(contentUri, null,
					StructuredPostal.CONTACT_ID + " = " + id, null, null);
			if (cursor != null) {
				try {
					if (cursor.getCount() > 0) {
						cursor.moveToPosition(-1);
						while (cursor.moveToNext()) {
							Address address = new Address();
							address.setLine1(cursor.getString(cursor
									.getColumnIndex(StructuredPostal.STREET)));
							address.setCity(cursor.getString(cursor
									.getColumnIndex(StructuredPostal.CITY)));
							address.setState(cursor.getString(cursor
									.getColumnIndex(StructuredPostal.REGION)));
							address.setPostcode(cursor.getString(cursor
									.getColumnIndex(StructuredPostal.POSTCODE)));
							mCustomer.setAddress(address);
							if (!TextUtils.isEmpty(ModelUtils
									.getDisplayAddress(mCustomer))) {
								break;
							}
						}
					}
				} finally {
					CursorUtils.closeCursorSafely(cursor);
				}
			}
		}
	}

	/**
	 * Queries the contact's data rows of Organization type and keeps the first non-empty COMPANY;
	 * if all are empty the last row's value remains.
	 */
	private void populateClientCompany(ContentResolver resolver, Uri contactUri) {
		Uri baseUri = Uri.withAppendedPath(contactUri,
				Contacts.Data.CONTENT_DIRECTORY);
		if (baseUri != null) {
			Cursor cursor = resolver.query(baseUri, null,
					Data.MIMETYPE + "=?",
					new String[] { Organization.CONTENT_ITEM_TYPE }, null);
			if (cursor != null) {
				try {
					if (cursor.getCount() > 0) {
						cursor.moveToPosition(-1);
						while (cursor.moveToNext()) {
							mCustomer
									.setCompanyName(cursor
											.getString(cursor
													.getColumnIndex(Organization.COMPANY)));
							if (!TextUtils.isEmpty(mCustomer.getCompanyName())) {
								break;
							}
						}
					}
				} finally {
					CursorUtils.closeCursorSafely(cursor);
				}
			}
		}
	}

	private void populateClientEmail(ContentResolver resolver, String id) {
		Uri contentUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
		if (contentUri != null) {
			Cursor cursor = resolver.query(contentUri, null,
					Email.CONTACT_ID + " = " + id, null, null);

			if (cursor != null) {
				try {
					if (cursor.getCount() > 0) {
						cursor.moveToPosition(-1);
						while (cursor.moveToNext()) {
							mCustomer
									.setEmailAddress(cursor.getString(cursor
											.getColumnIndex(Email.ADDRESS)));
							if (!TextUtils.isEmpty(mCustomer
									.getEmailAddress())) {
								break;
							}
						}
					}
				} finally {
					CursorUtils.closeCursorSafely(cursor);
				}
			}
		}
	}

	/**
	 * Sets first and last name from each StructuredName row until ModelUtils gives a non-empty
	 * name-and-company text; it runs after populateClientCompany, which has already set the
	 * company.
	 */
	private void populateClientName(ContentResolver resolver, Uri contactUri) {
		Uri baseUri = Uri.withAppendedPath(contactUri,
				Contacts.Data.CONTENT_DIRECTORY);
		if (baseUri != null) {
			Cursor cursor = resolver.query(baseUri, null,
					Data.MIMETYPE + "=?",
					new String[] { StructuredName.CONTENT_ITEM_TYPE }, null);
			if (cursor != null) {
				try {
					if (cursor.getCount() > 0) {
						cursor.moveToPosition(-1);
						while (cursor.moveToNext()) {
							mCustomer
									.setFirstName(cursor
											.getString(cursor
													.getColumnIndex(StructuredName.GIVEN_NAME)));
							mCustomer
									.setLastName(cursor
											.getString(cursor
													.getColumnIndex(StructuredName.FAMILY_NAME)));
							if (!TextUtils.isEmpty(ModelUtils
									.getClientDisplayNameAndCompany(mCustomer))) {
								break;
							}
						}
					}
				} finally {
					CursorUtils.closeCursorSafely(cursor);
				}
			}
		}
	}

	private void populateClientPhone(ContentResolver resolver, String id) {
		Uri contentUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		if (contentUri != null) {
			Cursor cursor = resolver.query(contentUri, null, Phone.CONTACT_ID
					+ " = " + id, null, null);

			if (cursor != null) {
				try {
					// Only the first phone row is used, with no scan for a non-empty number.
					cursor.moveToFirst();
					mCustomer.setPhoneNumber(cursor.getString(cursor
							.getColumnIndex(Phone.NUMBER)));
				} finally {
					CursorUtils.closeCursorSafely(cursor);
				}
			}
		}
	}

	/**
	 * An empty display puts the small alert icon at the end of every given view; any other text
	 * clears all compound drawables on them.
	 */
	private void setError(String display, TextView... views) {
		if (views == null) {
			return;
		}
		if (TextUtils.isEmpty(display)) {
			for (TextView view : views) {
				view.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.ic_action_alert_small, 0);
			}
		} else {
			for (TextView view : views) {
				view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
		}
	}

	private void showAddressForm() {
		Address address = mCustomer.getAddress();
		// Without an Address on the Client no address dialog opens, which is what lets
		// onPositiveClick use getAddress without a check.
		if (address != null) {
			showFragment(TextEntryDialog.newInstance(R.string.address_entry_form_customer_title,
					new int[] { R.id.visit_label, R.id.suburb, R.id.city,
							R.id.state, R.id.postcode }, new String[] {
							address.getLine1(), address.getLine2(),
							address.getCity(), address.getState(),
							address.getPostcode(), },
					R.layout.address_entry_form, ADDRESS_FORM));
		}
	}

	/**
	 * Removes any earlier dialog tagged "dialog" before showing, so only one entry form is open;
	 * this fragment is registered to receive the dialog's positive and negative clicks.
	 */
	private void showFragment(TextEntryDialog fragment) {
		fragment.setOnDismissListener(this);
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag(DIALOG);
		if (prev != null) {
			fragmentTransaction.remove(prev);
		}
		fragmentTransaction.addToBackStack(null);
		fragment.show(fragmentTransaction, DIALOG);
	}

	private void showContactForm(View view) {
		showFragment(TextEntryDialog.newInstance(R.string.contact_entry_form_customer_title,	new int[] {
				R.id.email, R.id.mobile, R.id.phone }, new String[] {
				mCustomer.getEmailAddress(), mCustomer.getMobileNumber(),
				mCustomer.getPhoneNumber() }, R.layout.contact_entry_form,
				CONTACT_FORM));
		Utils.showKeyboard(getActivity());
	}

	private void showDetailsForm(View view) {
		showFragment(TextEntryDialog.newInstance(R.string.details_entry_form_customer_title,
				new int[] { R.id.first_name, R.id.last_name, R.id.company },
				new String[] { mCustomer.getFirstName(),
						mCustomer.getLastName(), mCustomer.getCompanyName() },
				R.layout.details_entry_form, DETAILS_FORM));
	}
	
	public void showInfoForm(View view) {
			showFragment(TextEntryDialog.newInstance(R.string.info_entry_form_customer_title,
					new int[] { R.id.client_code, R.id.business_type, R.id.notes },
					new String[] { mCustomer.getClientCode(),
							mCustomer.getBusinessType(), mCustomer.getNotes() },
					R.layout.customer_info_entry_form, INFO_FORM));
	}
	
	/**
	 * Mandatory checks run before the validators; any action other than ACTION_EDIT counts as a
	 * new client, so the command gets true only when editing. The activity finishes only on
	 * success.
	 */
	public boolean saveCustomer() {
		
		
		if (checkMandatory() && validateAll()) {
			boolean newc = !mParent.getAction().equals(Intent.ACTION_EDIT);
			new CreateModifyClientLocalCommandAction(mCustomer, !newc)
					.dispatchAction();
			getActivity().finish();
			return true;
		}
		return false;
	}

	/**
	 * Short-circuits at the first failing validator, so only that field's error is shown per save
	 * attempt.
	 */
	private boolean validateAll() {
		return validatePhone() 
				&& validateMobile() 
				&& validateEmail() 
				&& validateAddress();
				
	}

	private boolean validateEmail() {
		// Clears any earlier error first; an empty email passes, and only non-empty text is
		// validated.
		email.setError(null);
		EmailValidator emailValidator = new EmailValidator();
		CharSequence val = email.getText();
		if (val != null && val.length() > 0
				&& !emailValidator.validate(val.toString())) {
			email.setError(emailValidator.getErrorMessage());
			return false;
		}
		return true;
	}

	private boolean validateAddress() {
		// Fails when there is no Client or no Address; a missing first line also shows "<address
		// title> is mandatory".
		if (mCustomer != null) {
			Address address = mCustomer.getAddress();
			if (address != null) {
				if (TextUtils.isEmpty(address.getLine1())) {
					Utils.say(GeoopApplication.instance().getString(R.string.customer_address_title) + " is mandatory");
					return false;
				}
				return true;
			}
		}
		return false;
	}

	private boolean validateMobile() {
		mobile.setError(null);
		MobileValidator mobileValidator = new MobileValidator();
		CharSequence val = mobile.getText();
		if (val != null && val.length() > 0
				&& !mobileValidator.validate(val.toString())) {
			mobile.setError(mobileValidator.getErrorMessage());
			return false;
		}
		return true;
	}

	private boolean validatePhone() {
		phone.setError(null);
		// The landline number is checked with MobileValidator, so it follows the same rules as the
		// mobile field.
		MobileValidator phoneValidator = new MobileValidator();
		CharSequence val = phone.getText();
		if (val != null && val.length() > 0
				&& !phoneValidator.validate(val.toString())) {
			phone.setError(phoneValidator.getErrorMessage());
			return false;
		}
		return true;
	}

	
	/**
	 * Each matching broadcast replaces mCustomer with the parent's Client and redraws, so unsaved
	 * edits made in this fragment are lost.
	 */
	private final GeoopBroadcastReceiver mReceiver = new GeoopBroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (mParent != null) {
				mCustomer = mParent.getCustomer();
				fillData();
			}
		}
	};

	@Override
	public void showPermissionGranted(String permission) {
		if (mParent != null) {
			mCustomer = mParent.getCustomer();
			fillData();
		}
	}

	@Override
	public void showPermissionDenied(String permission, boolean isPermanentlyDenied) {
		if (mParent != null) {
			mCustomer = mParent.getCustomer();
			fillData();
		}
	}

	@Override
	public void showPermissionRationale(PermissionToken token) {
		PermissionsUtilities.showRationalPermissionAlert(getActivity(),token);
	}
}
