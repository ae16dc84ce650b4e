/*
 * Screen for adding a staff user, or for editing one passed in the intent, chosen by the boolean
 * extra isEdit. The Save menu item is enabled only while first name, last name, mobile and email
 * are all non-blank. Saving copies the six fields into the user and runs a local create-or-modify
 * action, then a remote one once the local action completes. The screen closes without waiting for
 * either.
 */
package com.jalvatra.geoopmobee.users;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.analytics.BaseDialogWhenLargeActivity;
import com.jalvatra.geoopmobee.api.v2.models.User;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultFactory;
import com.jalvatra.geoopmobee.api.v2.service.BaseAction;
import com.jalvatra.geoopmobee.api.v2.service.BaseActionResult;
import com.jalvatra.geoopmobee.api.v2.service.Users.CreateModifyUserLocalCommandAction;
import com.jalvatra.geoopmobee.api.v2.service.Users.CreateModifyUserRemoteCommand;
import com.jalvatra.geoopmobee.dialogs.DialogUtils;
import com.jalvatra.geoopmobee.dialogs.PictureDialog;
import com.jalvatra.geoopmobee.utils.UILUtils;

import java.io.File;
import java.util.Date;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_edit_staff)
public class EditStaffActivity extends BaseDialogWhenLargeActivity implements TextWatcher, View.OnClickListener, PictureDialog.OnImageListener {

	@InjectView(R.id.profileImageView) private ImageView profileImageView;
	@InjectView(R.id.fnEditText) private EditText fnEditText;
	@InjectView(R.id.lnEditText) private EditText lnEditText;
	@InjectView(R.id.mobielEditText) private EditText mobielEditText;
	@InjectView(R.id.emailEditText) private EditText emailEditText;
	@InjectView(R.id.companyEditText) private EditText companyEditText;
	@InjectView(R.id.phoneEditText) private EditText phoneEditText;

	/**
	 * This stays null until onCreateOptionsMenu runs, and enableDisableSaveBtn checks for that
	 * because the text watchers and fillData can fire before the menu exists.
	 */
	private MenuItem saveBtn;
	/**
	 * fillData sets this user in onCreate, and both onImage and the save handler change it.
	 */
	public User user;

	/**
	 * A field counts as blank when it is empty after trimming, so a field holding only spaces
	 * keeps Save disabled. Phone and company are optional.
	 */
	private void enableDisableSaveBtn() {
		if (saveBtn != null)
			saveBtn.setEnabled(
							!fnEditText.getText().toString().trim().isEmpty() &&
							!lnEditText.getText().toString().trim().isEmpty() &&
							!mobielEditText.getText().toString().trim().isEmpty() &&
							!emailEditText.getText().toString().trim().isEmpty());
	}

	/**
	 * The remote command is dispatched only from the local action's completion listener, so it
	 * runs after the local step whatever its result. The remote completion is ignored.
	 */
	private void executeCreateModifyUserLocalCommand(User newUser) {
		final BaseAction action = new CreateModifyUserLocalCommandAction(newUser, isEditMode());
		action.setBaseActionCompletedListener(new BaseAction.IBaseActionCompleted() {

			@Override
			public void onBaseActionCompleted(BaseAction action, BaseActionResult result) {
				final BaseAction baseAction = new CreateModifyUserRemoteCommand();
				baseAction.setBaseActionCompletedListener(new BaseAction.IBaseActionCompleted() {
					@Override
					public void onBaseActionCompleted(BaseAction action, BaseActionResult result) {
					}
				});
				baseAction.dispatchAction();
			}
		});
		action.dispatchAction();
	}

	private void fillData() {
		if(isEditMode()) {
			// Edit mode therefore needs the staff string extra, which is deserialized into the
			// user shown in the form.
			user = DefaultFactory.deserialize(getIntent().getStringExtra("staff"), User.class);
			fnEditText.setText(user.getFirstName());
			lnEditText.setText(user.getLastName());
			mobielEditText.setText(user.getMobile());
			emailEditText.setText(user.getEmail());
			phoneEditText.setText(user.getPhone());
			companyEditText.setText(user.getCompanyName());
			String imagePath = user.getImage();
			if (!TextUtils.isEmpty(imagePath))
				UILUtils.displayImageRespectingHttpExpireHeader(this, imagePath, profileImageView);
			enableDisableSaveBtn();
		} else {
			// A new user has no picture, so the image view is hidden, and a hidden view also can't
			// be tapped to choose one.
			profileImageView.setVisibility(View.GONE);
			user = new User();
		}
	}

	private void initializeActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setIcon(R.drawable.ic_g_logo);
		setTitle(isEditMode() ? R.string.edit_staff_header : R.string.add_staff_header);
	}

	private boolean isEditMode() {
		return getIntent().getBooleanExtra("isEdit", false);
	}

	/**
	 * In edit mode this evicts the current image from the memory and disk caches before opening
	 * the picture dialog, whose result arrives in onImage.
	 */
	private void setUserImage() {
		if (isEditMode()) {
			UILUtils.removeFromMemoryAndDiskCache(user.getImage());
		}
		final PictureDialog dialog = PictureDialog.newInstance(160);
		dialog.setOnImageListener(this);
		DialogUtils.hideAndShow(getSupportFragmentManager(), dialog);
	}

	@Override
	public void afterTextChanged(Editable s) {
		enableDisableSaveBtn();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.profileImageView) {
			setUserImage();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeActionBar();
		// Only the four required fields get the watcher, matching the fields that
		// enableDisableSaveBtn checks.
		fnEditText.addTextChangedListener(this);
		lnEditText.addTextChangedListener(this);
		mobielEditText.addTextChangedListener(this);
		emailEditText.addTextChangedListener(this);
		profileImageView.setOnClickListener(this);
		fillData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.add_customer_fragment_activity, menu);
		// The shared menu's clear and pick items are hidden, and the save item is kept so its
		// enabled state can follow the text fields.
		menu.findItem(R.id.clear).setVisible(false);
		menu.findItem(R.id.pick).setVisible(false);
		saveBtn = menu.findItem(R.id.save);
		enableDisableSaveBtn();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onImage(Bitmap image, File imagePath) {

		if (image != null)
			profileImageView.setImageBitmap(image);

		user.setImage("file://" + imagePath.getAbsolutePath());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save) {
            user.setFirstName(fnEditText.getText().toString());
            user.setLastName(lnEditText.getText().toString());
            user.setMobile(mobielEditText.getText().toString());
            user.setEmail(emailEditText.getText().toString());
            user.setPhone(phoneEditText.getText().toString());
            user.setCompanyName(companyEditText.getText().toString());
            // Only new users get their creation and status times set here; an edited user keeps
            // its deserialized times.
            if (!isEditMode()) {
                user.setStatusTime(new Date());
                user.setTime(new Date());
            }
            executeCreateModifyUserLocalCommand(user);
            // finish runs right after dispatch, so the save goes on without this screen and its
            // outcome is never shown here.
            finish();
        } else if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
		return super.onOptionsItemSelected(item);
	}
}
