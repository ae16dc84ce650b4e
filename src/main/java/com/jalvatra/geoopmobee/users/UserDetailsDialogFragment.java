/*
 * Dialog that loads one user by id and shows their picture and name, followed by pages of details.
 * newInstance stores the id, onCreate reads it, and onActivityCreated starts a UserLoader.
 * onLoadFinished either alerts and finishes the activity on a null user or calls fillData.
 * fillData rebuilds the pages: a contact page when there is a mobile or phone number, and a status
 * page when the status was set within the last seven days. The header buttons scroll to those
 * pages.
 */
package com.jalvatra.geoopmobee.users;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockDialogFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.loaders.UserLoader;
import com.jalvatra.geoopmobee.api.v2.models.User;
import com.jalvatra.geoopmobee.api.v2.utils.ModelUtils;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.utils.UILUtils;
import com.jalvatra.geoopmobee.utils.Utils;
import com.solvolix.android.ui.ScrollView;
import com.solvolix.android.ui.ScrollableHeader;

import java.util.Date;

import roboguice.inject.InjectView;

public class UserDetailsDialogFragment extends RoboSherlockDialogFragment 
													implements LoaderManager.LoaderCallbacks<User> {

	@InjectView(R.id.user_image) private ImageView userImage;
	@InjectView(R.id.user_name) private TextView userName;
	@InjectView(R.id.phone_image) private View phoneButton;
	@InjectView(R.id.status_image) private View statusButton;
	@InjectView(R.id.content) private ScrollView scrollView;
	@InjectView(R.id.scroll_header) private ScrollableHeader scrollHeader;
	/**
	 * onLoadFinished sets this field and onLoaderReset clears it. Click handlers read it at click
	 * time, not the user that fillData rendered.
	 */
	private User mUser;
	private long mUserId;
	
	private void fillData() {
		final User user = mUser;
		if (user == null)
			return;
		// Clears earlier pages so that a repeat load doesn't append duplicates.
		scrollView.removeAllViews();
		UILUtils.displayImageRespectingHttpExpireHeader(GeoopApplication.instance(), user.getImage(), userImage);
		userName.setText(ModelUtils.getUserDisplayNameWithCompany(user));
		Date date = new Date();
		// The cutoff is one week before now, that is 1000*3600*24*7 = 604,800,000 ms subtracted
		// from the current time.
		date.setTime(date.getTime() - 1000l * 3600l * 24l * 7l);
		long mls = date.getTime();
		// The contact page appears only when there is a mobile or phone number. The email row
		// lives inside that page, so an email alone shows no page.
		if (!TextUtils.isEmpty(user.getMobile()) || !TextUtils.isEmpty(user.getPhone())) {
			View view = View.inflate(getActivity(), R.layout.user_detail_phone_tab, null);
			View phoneContent = view.findViewById(R.id.phone_content);
			TextView phoneNumber = (TextView) view.findViewById(R.id.phone_number);
			View mobileContent = view.findViewById(R.id.mobile_content);
			TextView mobileNumber = (TextView) view.findViewById(R.id.mobile_number);
			if (!TextUtils.isEmpty(user.getMobile())) {
				mobileContent.setVisibility(View.VISIBLE);
				mobileNumber.setText(user.getMobile());
				mobileContent.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Utils.callPhone(mUser.getMobile(), getActivity());
					}
				});
				view.findViewById(R.id.sms_button).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							Utils.sendSms(0, 0, mUserId, mUser.getMobile(), getFragmentManager());
					}
				});
			} else
				mobileContent.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(user.getPhone())) {
				phoneContent.setVisibility(View.VISIBLE);
				phoneNumber.setText(user.getPhone());
				phoneContent.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Utils.callPhone(mUser.getPhone(), getActivity());
					}
				});
			} else
				phoneContent.setVisibility(View.GONE);	
			View emailContainer = view.findViewById(R.id.email_container);
			if (!TextUtils.isEmpty(user.getEmail())) {
				TextView emailContent = (TextView) view.findViewById(R.id.email_content);
				emailContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Utils.sendEmail(mUser.getEmail(), getActivity());
					}
				});
				emailContent.setText(user.getEmail());
			} else
				emailContainer.setVisibility(View.GONE);
			scrollView.addView(view);
			phoneButton.setVisibility(View.VISIBLE);
			phoneButton.setOnClickListener(new View.OnClickListener() {
				// The index is captured when the listener is created, right after addView, so it
				// points at the page just added. Contact is 0; status is 1 if a contact page
				// exists, otherwise 0.
				final int tabId = scrollView.getChildCount() - 1;				
				@Override
				public void onClick(View v) {
					scrollView.scrollToScreen(tabId);
				}
			});
		}
		// Whenever the status is non-empty, getStatusTime must be non-null, because it is read for
		// the cutoff comparison.
		if (!TextUtils.isEmpty(user.getStatus()) && user.getStatusTime().getTime() > mls) {
			View view = View.inflate(getActivity(), R.layout.user_status_tab, null);
			TextView statusContent = (TextView) view.findViewById(R.id.user_status_content);
			statusContent.setText(user.getStatus());
			scrollView.addView(view);
			statusButton.setVisibility(View.VISIBLE);
			statusButton.setOnClickListener(new View.OnClickListener() {				
				final int tabId = scrollView.getChildCount() - 1;				
				@Override
				public void onClick(View v) {
					scrollView.scrollToScreen(tabId);
				}
			});
		}
		// The header count equals the number of pages added, which is 0, 1 or 2.
		scrollHeader.setItemsCount(scrollView.getChildCount());
	}
	
	public static UserDetailsDialogFragment newInstance(long userId) {
		Bundle args = new Bundle();
		args.putLong("user_id", userId);
		UserDetailsDialogFragment ret = new UserDetailsDialogFragment();
		ret.setArguments(args);
		return ret;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The loader id is fixed, so initLoader reuses an existing loader with this id, for
		// example after a configuration change, instead of loading again.
		getLoaderManager().initLoader(691503649, null, this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int style = STYLE_NO_TITLE;
		setStyle(style, 0);
		Bundle args = getArguments();
		// Arguments must come from newInstance, because constructing the fragment directly leaves
		// getArguments null.
		mUserId = args.getLong("user_id");
	}
	
	@Override
	public Loader<User> onCreateLoader(int id, Bundle args) {
		// The application context keeps the loader from holding a reference to the activity.
		Context context = getActivity().getApplicationContext();
		Loader<User> ret = new UserLoader(context, mUserId);
		return ret;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.user_details_dialog_fragment, container, false);
	}

	@Override
	public void onLoaderReset(Loader<User> arg0) {
		mUser = null;		
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The header receives the ScrollView's scroll events.
		scrollView.setOnScrollListener(scrollHeader);
	}

	@Override
	public void onLoadFinished(Loader<User> loader, final User user) {
		mUser = user;
		// A null result ends the whole host activity once the alert's Runnable runs, not just this
		// dialog.
		if (user == null) {
			Utils.alert(getActivity(), "We couldn't load the user. You might not have permission to see all the users. Contact your administrator", 
					new Runnable() {
				
				@Override
				public void run() {
					getActivity().finish();
				}
			});
		} else {
			fillData();
		}
	}
}
