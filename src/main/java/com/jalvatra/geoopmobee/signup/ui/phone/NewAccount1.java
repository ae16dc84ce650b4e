/*
 * Collects a new account's first name, last name, mobile number and email, and checks them in two
 * stages before moving the sign-up flow on. Each field is first checked on the device with a
 * validator. The mobile and email fields are then checked by an asynchronous server query, and the
 * answer is handled in handleValidationOfFieldWithInput. A valid value is written into the
 * activity's signUpModel, and later checks skip any field whose text already matches the model.
 * bindViews wires the fields through view tags and asks for contacts permissions. Once granted,
 * setFirstLastName prefills the fields from the device owner's profile, accounts and phone line.
 */
package com.jalvatra.geoopmobee.signup.ui.phone;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.karumi.dexter.PermissionToken;
import com.jalvatra.geoop.api.Entity;
import com.jalvatra.geoop.api.SetterResult;
import com.jalvatra.geoop.api.SignUpModel;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.BaseAction;
import com.jalvatra.geoopmobee.api.v2.service.BaseActionResult;
import com.jalvatra.geoopmobee.api.v2.service.PagedActionResult;
import com.jalvatra.geoopmobee.api.v2.service.Validation.ValidateUserInputQueryAction;
import com.jalvatra.geoopmobee.ui.views.GpEditText;
import com.jalvatra.geoopmobee.utils.CursorUtils;
import com.jalvatra.geoopmobee.utils.Permissions.PermissionsListner;
import com.jalvatra.geoopmobee.utils.Permissions.PermissionsUtilities;
import com.jalvatra.geoopmobee.utils.validator.EmailValidator;
import com.jalvatra.geoopmobee.utils.validator.MobileValidator;
import com.jalvatra.geoopmobee.utils.validator.StringValidator;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class NewAccount1 extends AbstractLandingFragment {

	@InjectView(R.id.first_name)
	private GpEditText firstName;
	@InjectView(R.id.last_name)
	private GpEditText lastName;

	@InjectView(R.id.mobile_progress)
	private View mobileProgress;
	@InjectView(R.id.mobile)
	private GpEditText mobile;

	@InjectView(R.id.email_progress)
	private View emailProgress;
	@InjectView(R.id.email)
	private GpEditText email;

	@InjectView(R.id.next)
	private TextView next;

	/**
	 * True once Next is tapped and until a server answer (or an unknown field key) clears it; lets
	 * a successful server answer replay the Next click.
	 */
	private boolean mNextPending;

	/**
	 * Shared by all four fields: gaining focus calls resetField on the field, and losing focus
	 * calls validateField on it.
	 */
	private final View.OnFocusChangeListener mFocusChanged = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (v instanceof EditText) {
				EditText editText = (EditText) v;
				if (hasFocus) {
					resetField(editText);
				} else {
					validateField(editText);
				}
			}
		}
	};

	/**
	 * Maps the model keys stored under R.id.field_key back to their views; any other key gives
	 * null.
	 */
	private GpEditText getTextFieldWithFieldKey(String fieldKey) {
		GpEditText field = null;
		switch (fieldKey) {
		case "email":
			field = email;
			break;
		case "mobile":
			field = mobile;
			break;
		case "name_first":
			field = firstName;
			break;
		case "name_last":
			field = lastName;
			break;
		}
		return field;
	}

	/**
	 * 
	 * @param fieldKey
	 *            the key for the field that input was enter to (SignUpModel.Email/SignUpModel.Mobile)
	 * @param input
	 *            the value that was validated
	 * @param result
	 *            the result of the server side validation
	 */
	private void handleValidationOfFieldWithInput(String fieldKey, String input, ActionPageResult result) {
		GpEditText field = getTextFieldWithFieldKey(fieldKey);

		// A null field means the key matched none of the four fields, so only the pending flag
		// below is cleared.
		if (null != field) {

			// re-activate next button
			next.setEnabled(true);

			// hide progress indicator
			Object p = field.getTag(R.id.field_progress);
			if (p instanceof View)
				((View) p).setVisibility(View.GONE);

			// handle result
			if (result.getCode().intValue() != SetterResult.ResultCode.RESULT_OK.getValue()) {
				setFieldError(field, result.getMessage());
				return;
			} else {
				setFieldSuccess(field);
				// set the value that was checked in the model;
				activity.signUpModel.setValue(fieldKey, input);
				// if a validation was requested by next button then perform it
				if (mNextPending) {
					// performClick runs onClick at once, and onClick sets mNextPending to true
					// again; the next line clears it after that replay.
					next.performClick();
					mNextPending = false;
				}
			}
		}
		mNextPending = false;
	}

	/**
	 * True when the text differs from the value already stored in the model under the field's key,
	 * or when the text is empty. An empty field is therefore never passed as already checked.
	 */
	private boolean needsValidation(EditText t) {
		String value = t.getText().toString();
		Object currentModelValue = activity.signUpModel.getValue((String) t.getTag(R.id.field_key));
		return !value.equals(currentModelValue) || TextUtils.isEmpty(value);
	}

	/**
	 * Stores the step under the "step" key of the fragment arguments.
	 */
	public static Fragment newInstance(int step) {
		Bundle args = new Bundle();
		args.putInt("step", step);
		Fragment f = new NewAccount1();
		f.setArguments(args);
		return f;
	}

	/**
	 * Marks the field as failed: validity state 2 and a plain Integer tag of 0. setFieldSuccess
	 * uses 0 and 1 instead, and bindViews starts the mobile tag at -1.
	 */
	private void setFieldError(GpEditText v, String title) {
		v.setError(title, null);
		v.setValidityState(2);
		v.setTag(Integer.valueOf(0));
	}

	private void setFieldSuccess(GpEditText t) {
		t.setValidityState(0);
		t.setTag(Integer.valueOf(1));
	}

	/**
	 * Reads the device owner's profile contact. It takes the profile _ID, then queries that
	 * contact's data directory twice with the same URI: once for the structured name row and once
	 * for an email row. Each value found is put in its field and checked. Any exception in the
	 * whole process is logged and stops the remaining steps.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void setFirstLastName() {
		try {
			String URI_NAME = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;

			// Retrieve Profile ID
			Cursor c1 = this.activity.getContentResolver().query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);
			Cursor c2 = null;
			Cursor c3 = null;

			try {
				if (c1.moveToFirst()) {
					int idIdx = c1.getColumnIndex(ContactsContract.Profile._ID);
					long id = c1.getLong(idIdx);

					// c1 is closed as soon as the id is read; the finally block below closes all
					// three cursors again, including any that were never opened.
					CursorUtils.closeCursorSafely(c1);

					// Retrieve Name
					Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
					uri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
					c2 = this.activity.getContentResolver().query(uri, null, ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + "=?", new String[] { URI_NAME }, null);
					if (c2.moveToFirst()) {
						int firstNameIdx = c2.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
						int lastNameIdx = c2.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
						this.firstName.setText(c2.getString(firstNameIdx));
						this.lastName.setText(c2.getString(lastNameIdx));

						validateFirstName();
						validateLastName();
					}

					CursorUtils.closeCursorSafely(c2);
					// Retrieve Email
					Uri emailUri = uri;

					c3 = this.activity.getContentResolver().query(emailUri, null, ContactsContract.Data.MIMETYPE + "=?", new String[] { ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE }, null);
					if (c3.moveToFirst()) {
						int emailIdx = c3.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
						this.email.setText(c3.getString(emailIdx));
						validateEmail();
					}
				}

			} finally {
				CursorUtils.closeCursorSafely(c1);
				CursorUtils.closeCursorSafely(c2);
				CursorUtils.closeCursorSafely(c3);
			}

			// try getting the email from accounts
			if (TextUtils.isEmpty(this.email.getText().toString())) {
				// Used only when the profile gave no email: the first device account whose name
				// passes EmailValidator is taken.
				AccountManager accountManager = AccountManager.get(activity);
				for (Account account : accountManager.getAccounts()) {
					if (new EmailValidator().validate(account.name)) {
						this.email.setText(account.name);
						validateEmail();
						break;
					}
				}
			}

			// get mobile number

			// Ask for permission and try to get the number from the device
			// properties
			PermissionsUtilities.askForPermissions(getActivity(), new PermissionsListner.IPermissionsListner() {
				@SuppressLint("MissingPermission")
				@Override
				public void showPermissionGranted(String permissionName) {
					try {
						TelephonyManager tMgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
						String number = tMgr.getLine1Number();
						mobile.setText(number);

						validateMobile();
					} catch (Exception ex) {
						Ln.e(ex);
					}
				}

				@Override
				public void showPermissionRationale(PermissionToken token) {
					PermissionsUtilities.showRationalPermissionAlert(getActivity(), token);
				}

				@Override
				public void showPermissionDenied(String permissionName, boolean permanentlyDenied) {
				}
			}, android.Manifest.permission.READ_PHONE_STATE);

		} catch (Exception ex) {
			Ln.e(ex);

		}

	}

	@Override
	public Screen getNextScreen() {
		// The step number comes from getStep, so step 2 leads to Screen(3, 3).
		return new Screen(3, this.getStep() + 1);
	}

	@Override
	public Screen getPreviousScreen() {
		return new Screen(1, 2);
	}

	@Override
	public int getLayout() {
		return R.layout.landing_new_account_s1;
	}

	/**
	 * Each field gets its model key, its validation method name and, for mobile and email, its
	 * progress view as keyed tags. handleValidationOfFieldWithInput and validateUserField later
	 * read these tags.
	 */
	@Override
	public void bindViews() {
		// next button
		this.next.setOnClickListener(this);
		this.setButtonAnimation(this.next);

		// email
		this.emailProgress.setVisibility(View.GONE);
		this.email.setTag(R.id.field_key, "email");
		this.email.setTag(R.id.field_progress, emailProgress);
		email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					validateEmail();
				}
				// Returning false leaves the editor action unconsumed, so the keyboard's default
				// Done handling still runs after validateEmail.
				return false;
			}

		});
		this.email.setOnFocusChangeListener(mFocusChanged);
		this.email.setTag(R.id.field_validation_method, "validateEmail");

		// mobile
		this.mobileProgress.setVisibility(View.GONE);
		this.mobile.setTag(Integer.valueOf(-1));
		this.mobile.setTag(R.id.field_progress, mobileProgress);
		this.mobile.setTag(R.id.field_key, "mobile");
		this.mobile.setTag(R.id.field_validation_method, "validateMobile");
		this.mobile.setOnFocusChangeListener(mFocusChanged);

		// first name
		this.firstName.setTag(R.id.field_validation_method, "validateFirstName");
		this.firstName.setTag(R.id.field_key, "name_first");
		this.firstName.setOnFocusChangeListener(mFocusChanged);

		// Last name
		this.lastName.setTag(R.id.field_validation_method, "validateLastName");
		this.lastName.setTag(R.id.field_key, "name_last");
		this.lastName.setOnFocusChangeListener(mFocusChanged);

		// read contact
		final int[] permissionsGranted = { 0 };
		// A one-element array lets the anonymous listener change the count. Two permissions are
		// requested, so prefill runs only when the second grant arrives (count 1 after
		// READ_CONTACTS, 2 after WRITE_CONTACTS). A denial means no prefill.
		PermissionsUtilities.askForPermissions(getActivity(), new PermissionsListner.IPermissionsListner() {
			@Override
			public void showPermissionGranted(String permissionName) {
				permissionsGranted[0]++;
				if (permissionsGranted[0] > 1) {
					// we got all permissions;
					setFirstLastName();
				}
			}

			@Override
			public void showPermissionRationale(PermissionToken token) {
				PermissionsUtilities.showRationalPermissionAlert(getActivity(), token);
			}

			@Override
			public void showPermissionDenied(String permissionName, boolean permanentlyDenied) {

			}
		}, android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.next:
			// Set before validating, so that a server check started by validateAll can finish the
			// navigation later.
			mNextPending = true;
			if (validateAll())
				activity.changeScreen(getNextScreen());
			break;

		default:
			super.onClick(v);
			break;
		}
	}

	/**
	 * The && chain stops at the first field that fails. For example, if the first name fails, the
	 * mobile and email checks are not run and send no server query.
	 */
	private boolean validateAll() {
		boolean every = true;
		every = every && validateFirstName();
		every = every && validateLastName();
		every = every && validateMobile();
		every = every && validateEmail();
		return every;
	}

	/**
	 * Returns true only when the text already matches the model and is not empty. A new value that
	 * passes MobileValidator starts the server check and still returns false. Navigation then
	 * waits for handleValidationOfFieldWithInput, which stores the value and replays Next, and on
	 * that pass this returns true.
	 */
	public boolean validateMobile() {
		boolean invalid = false;
		if (needsValidation(this.mobile)) {
			SignUpModel model = activity.signUpModel;
			MobileValidator mobileValidator = new MobileValidator();
			boolean isValid = AbstractLandingFragment.validateField(mobile, mobileValidator, model, "mobile");
			if (!isValid) {
				mobile.setValidityState(1);
				return false;
			}
			// The result of this asynchronous check arrives later through
			// handleValidationOfFieldWithInput, so it cannot change what this call returns.
			validateUserField(mobile);

		} else {
			invalid = true;
		}
		if (invalid)
			this.setFieldSuccess(mobile);
		return invalid;
	}

	/**
	 * Same flow as validateMobile, except that a failed EmailValidator check sets no validity
	 * state here; either way, a new value returns false.
	 */
	public boolean validateEmail() {
		boolean invalid = false;
		if (needsValidation(this.email)) {
			SignUpModel model = activity.signUpModel;
			EmailValidator emailValidator = new EmailValidator();
			boolean isValid = AbstractLandingFragment.validateField(this.email, emailValidator, model, "email");
			if (isValid) {
				validateUserField(email);
			}

		} else {
			invalid = true;
		}
		if (invalid)
			this.setFieldSuccess(email);
		return invalid;
	}

	/**
	 * Unlike mobile and email, the name fields need no server check: if the text passes
	 * StringValidator, it is stored in the model at once and the method returns true.
	 */
	public boolean validateFirstName() {
		boolean invalid = false;
		if (needsValidation(this.firstName)) {
			Entity model = activity.signUpModel;

			StringValidator stringValidator = new StringValidator();
			invalid = AbstractLandingFragment.validateField(this.firstName, stringValidator, "First Name");
			if (invalid) {
				model.setValue("name_first", this.firstName.getText().toString());
			}

		} else {
			invalid = true;
		}
		if (invalid)
			this.setFieldSuccess(this.firstName);
		return invalid;
	}

	public boolean validateLastName() {
		boolean invalid = false;
		if (needsValidation(this.lastName)) {
			Entity model = activity.signUpModel;

			StringValidator stringValidator = new StringValidator();
			invalid = AbstractLandingFragment.validateField(this.lastName, stringValidator, "Last Name");
			if (invalid) {
				model.setValue("name_last", this.lastName.getText().toString());

			}

		} else {
			invalid = true;
		}
		if (invalid)
			this.setFieldSuccess(this.lastName);

		return invalid;

	}

	/**
	 * Starts the server-side check for mobile or email. It does nothing when the text already
	 * equals the model value. Otherwise it disables Next and shows the field's progress view until
	 * handleValidationOfFieldWithInput undoes both.
	 */
	private void validateUserField(GpEditText field) {
		final Entity model = activity.signUpModel;
		Editable editable = field.getText();
		if (null == editable)
			return;
		final String fieldKey = (String) field.getTag(R.id.field_key);
		Object value = model.getValue(fieldKey);
		if (editable.toString().equals(value))
			return; // no need to validate
		// PROGRESS INDICATOR -------- ACTIVATE --------------
		next.setEnabled(false);
		Object p = field.getTag(R.id.field_progress);
		if (p instanceof View)
			((View) p).setVisibility(View.VISIBLE);
		// The value sent is captured here, so the model is later given the text that was actually
		// checked, even if the user edits the field while the request runs.
		final String newValue = field.getText().toString();
		ValidateUserInputQueryAction query = new ValidateUserInputQueryAction(fieldKey, newValue);
		// The completion result is cast to PagedActionResult, and only its first page result is
		// passed on.
		query.setBaseActionCompletedListener(new BaseAction.IBaseActionCompleted() {
			@Override
			public void onBaseActionCompleted(BaseAction action, BaseActionResult result) {
				PagedActionResult res = (PagedActionResult) result;
				ActionPageResult innerResult = res.getFirstPageResult();
				handleValidationOfFieldWithInput(fieldKey, newValue, innerResult);
			}
		});
		query.dispatchAction();
	}
}
