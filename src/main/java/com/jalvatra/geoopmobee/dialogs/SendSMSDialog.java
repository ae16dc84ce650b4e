/*
 * Lets the user type a text message for a job, stores it as an Sms row in the local repository and
 * then asks the application to sync in the background right away. The job, customer and user ids
 * and the phone number arrive as fragment arguments; after recreation the saved instance state is
 * read instead. The typed text goes into the saved state and is put back into the field in
 * onViewCreated. A text watcher keeps the character counter in step with the field.
 */
package com.jalvatra.geoopmobee.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockDialogFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.Sms;
import com.jalvatra.geoopmobee.application.GeoopApplication;

import java.sql.SQLException;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class SendSMSDialog extends RoboSherlockDialogFragment implements
		View.OnClickListener {
	@InjectView(R.id.cancel)
	private View cancel;
	@InjectView(R.id.send)
	private View send;
	@InjectView(R.id.message)
	private EditText message;
	@InjectView(R.id.char_count)
	private TextView charCount;
	private long mJobId;
	private long mCustomerId;
	private long mUserId;
	private String mPhoneNumber;
	private String mMessage;

	public SendSMSDialog() {

	}

	/**
	 * ProJobAssessmentId is stored under the "userid" key and later read into mUserId; no
	 * "message" entry is written here, so a fresh dialog starts empty.
	 */
	public static SendSMSDialog newInstance(long jobId, long customerId,
			long ProJobAssessmentId, String phoneNumber) {
		Bundle args = new Bundle();
		args.putLong("jobid", jobId);
		args.putLong("customerid", customerId);
		args.putLong("userid", ProJobAssessmentId);
		args.putString("phonenumber", phoneNumber);
		SendSMSDialog sendSMSDialog = new SendSMSDialog();
		sendSMSDialog.setArguments(args);
		return sendSMSDialog;
	}

	private void sendSMS() {
		Editable text = message.getText();
		// The EditText field is read first, on the line above; this local String then shadows it.
		// A null Editable becomes an empty message.
		String message = text != null ? text.toString() : "";
		Sms sms = new Sms();
		sms.setJob(mJobId);
		// A zero id counts as absent, so client and user are set only when nonzero, while the job
		// id is always set.
		if (mCustomerId != 0)
			sms.setClient(mCustomerId);
		if (mUserId != 0)
			sms.setUser(mUserId);
		sms.setMessage(message);
		sms.setSynchStatus(2);
		// The background sync is requested only after the row is created; on SQLException the
		// error goes to the bug tracker and no sync is requested.
		try {
			int create = GeoopApplication.dbFactory.getSmsRepository().create(
					sms);
			Ln.d("sendSMS --> created: " + create);
			GeoopApplication.instance().requestImmediateBackgroundSync();
		} catch (SQLException e) {
			GeoopApplication.getBugTraker().logAndSendError(e);
		}

	}

	/**
	 * Arguments and saved state use the same keys. "message" is only ever present in saved state,
	 * so reading from arguments leaves mMessage null.
	 */
	private void setData(Bundle bundle) {
		mJobId = bundle.getLong("jobid");
		mCustomerId = bundle.getLong("customerid");
		mUserId = bundle.getLong("userid");
		mPhoneNumber = bundle.getString("phonenumber");
		mMessage = bundle.getString("message");

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onCreate runs after onAttach and calls setStyle again, so the device default light
		// dialog theme replaces this one.
		setStyle(STYLE_NO_TITLE, R.style.Theme_GeoOP_Dialog);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			dismiss();
			break;
		case R.id.send:
			// The dialog is dismissed even when storing the row failed.
			sendSMS();
			dismiss();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state takes precedence over the arguments.
		if (savedInstanceState != null)
			setData(savedInstanceState);
		else if (getArguments() != null)
			setData(getArguments());

		setStyle(STYLE_NO_TITLE,
				android.R.style.Theme_DeviceDefault_Light_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.send_sms_dialog, container, false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The current text is saved, not mMessage, so edits survive recreation.
		Editable text2 = message.getText();
		String message = text2 != null ? text2.toString() : "";
		outState.putLong("jobid", mJobId);
		outState.putLong("customerid", mCustomerId);
		outState.putLong("userid", mUserId);
		outState.putString("phonenumber", mPhoneNumber);
		outState.putString("message", message);

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		send.setOnClickListener(this);
		cancel.setOnClickListener(this);
		message.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Counts the whole field, so "Hi there" shows 8.
				Editable text = message.getText();
				int len = text != null ? text.length() : 0;
				charCount.setText(String.valueOf(len));
			}
		});
		// The watcher is added before setText, so setting the restored text also sets the counter.
		if (mMessage == null) {
			mMessage = "";
		}
		message.setText(mMessage);
	}
}
