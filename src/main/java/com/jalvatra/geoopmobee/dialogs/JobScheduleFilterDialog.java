/*
 * Dialog fragment for filtering scheduled visits. A header with my, unassigned and everyone
 * checkboxes sits above a list of the other assignable users, each of which can be ticked. Header
 * states come from JobsFilter, user rows come from a loader over the local users table, and the
 * adapter tracks ticks as a list of user ids. onCreateDialog builds mAdapter before starting the
 * loader because onLoadFinished fills it. Done writes every choice back to JobsFilter and notifies
 * the listener; other exits leave the filter untouched.
 */
package com.jalvatra.geoopmobee.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.j256.ormlite.stmt.QueryBuilder;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.loaders.AbstractCollectionLoader;
import com.jalvatra.geoopmobee.api.v2.loaders.UsersLoader;
import com.jalvatra.geoopmobee.api.v2.models.User;
import com.jalvatra.geoopmobee.api.v2.utils.ModelUtils;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.jobs.JobsFilter;
import com.jalvatra.geoopmobee.ui.views.AvatarImageView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class JobScheduleFilterDialog extends SherlockDialogFragment implements View.OnClickListener,
		LoaderManager.LoaderCallbacks<List<User>> {

	private CheckBox cbMy;
	private CheckBox cbUnassigned;
	private CheckBox cbEveryone;
	private ScheduleFilterAdapter mAdapter;
	private JobsFilter.OnVisitFilterChangedListener mListener;

	/**
	 * Stored in each row view's tag so recycled rows skip the findViewById lookups.
	 */
	public static class ViewHolder {
		private AvatarImageView userAvatar;
		private TextView userName;
		private CheckBox userSelection;
		private Long userId;

		public static ViewHolder get(View v) {
			return (ViewHolder) v.getTag();
		}

		private ViewHolder(View convertView) {
			userAvatar = (AvatarImageView) convertView.findViewById(R.id.user_avatar);
			userName = (TextView) convertView.findViewById(R.id.user_name);
			userSelection = (CheckBox) convertView.findViewById(R.id.cb_user);
			// The checkbox ignores touches, which makes the row's click handler the one place that
			// flips it and updates the selected-id list.
			userSelection.setClickable(false);
		}
	}

	public class ScheduleFilterAdapter extends ArrayAdapter<User> implements View.OnClickListener {
		private LayoutInflater mInflater;
		/**
		 * Ids of ticked users; each row's checkbox state is derived from this list on every bind.
		 */
		private List<Long> mSelectedUsersId;
		private static final int _layout = R.layout.job_schedule_filter_row;

		public ScheduleFilterAdapter(Context context, List<User> users) {
			super(context, _layout, users);
			mInflater = LayoutInflater.from(context);
			mSelectedUsersId = new ArrayList<Long>();
		}

		/**
		 * Auto-notify is off during the clear and re-add so the list redraws once instead of once
		 * per user.
		 */
		public void changeItems(List<User> users) {
			setNotifyOnChange(false);
			clear();
			for (User user : users) {
				add(user);
			}
			setNotifyOnChange(true);
			notifyDataSetChanged();
		}

		public List<Long> getSelectedUsersId() {
			// Returns the live list, so later ticks still change it.
			return mSelectedUsersId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// The click listener is attached once, at inflation. The user a click refers to
				// comes from holder.userId, which is refreshed on every bind.
				convertView = mInflater.inflate(_layout, parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
				convertView.setOnClickListener(this);
			} else {
				holder = ViewHolder.get(convertView);

			}

			User user = getItem(position);
			if (user != null) {
				holder.userAvatar.bindUserModel(user);
				holder.userName.setText(ModelUtils.getUserDisplayNameWithCompany(user));
				// Recycled views carry the previous row's tick, so the tick is recomputed from the
				// id list every time.
				holder.userSelection.setChecked(mSelectedUsersId.contains(user.getId()));
				holder.userId = user.getId();
			}

			return convertView;
		}

		@Override
		public void onClick(View v) {
			ViewHolder holder = ViewHolder.get(v);
			if (holder.userSelection.isChecked()) {
				// userId is a Long, so this call is remove(Object) and drops the value, not an
				// index. The list is updated from the box's current state before the box is
				// flipped, which keeps the two in step.
				mSelectedUsersId.remove(holder.userId);
			} else {
				mSelectedUsersId.add(holder.userId);
			}
			holder.userSelection.setChecked(!holder.userSelection.isChecked());
		}

		public void setSelectedUsersId(List<Long> selectedUsersId) {
			// Keeps the given list itself, so toggles edit that list in place.
			mSelectedUsersId = selectedUsersId;
		}
	}

	@Override
	public Loader<List<User>> onCreateLoader(int i, Bundle bundle) {
		try {
			// All assignable users except the current one
			QueryBuilder<User, Long> builder = GeoopApplication.dbFactory.getUsersRepository().queryBuilder();
			// Selects users whose assign column is true, excluding the session's own user id.
			builder.where().not().eq("id", GeoopSession.getUserId()).and().eq("assign", true);
			AbstractCollectionLoader<User, Long> loader = new UsersLoader(getActivity().getApplicationContext());
			loader.setBuilder(builder);
			return loader;
		} catch (SQLException e) {
			GeoopApplication.getBugTraker().logAndSendError(e);
		}
		// Reached only after a SQLException, which has already been logged and reported.
		return null;
	}

	@Override
	public void onLoadFinished(Loader<List<User>> listLoader, List<User> users) {
		// Replaces all rows with the new result; existing ticks survive because they are kept by
		// id.
		mAdapter.changeItems(users);
	}

	@Override
	public void onLoaderReset(Loader<List<User>> listLoader) {

	}

	private void bindHeaderView(View content) {
		AvatarImageView userImage = (AvatarImageView) content.findViewById(R.id.my_image);

		// If the lookup fails, the avatar is left unbound, but the checkboxes below are still set
		// up.
		try {
			long userId = GeoopSession.getUserId();
			User user = GeoopApplication.dbFactory.getUsersRepository().queryForId(userId);
			userImage.bindUserModel(user);
		} catch (SQLException e) {
			GeoopApplication.getBugTraker().logAndSendError(e);
		}

		cbMy = (CheckBox) content.findViewById(R.id.cb_my);
		cbMy.setChecked(JobsFilter.getInstance().isShowingMyVisits());

		cbEveryone = (CheckBox) content.findViewById(R.id.cb_everyone);
		cbEveryone.setChecked(JobsFilter.getInstance().isShowingEveryOneVisits());

		cbUnassigned = (CheckBox) content.findViewById(R.id.cb_unassigned);
		cbUnassigned.setChecked(JobsFilter.getInstance().isShowingUnassignedVisits());

		content.findViewById(R.id.my_filter).setOnClickListener(this);
		content.findViewById(R.id.unassigned_filter).setOnClickListener(this);
		content.findViewById(R.id.everyone_filter).setOnClickListener(this);
	}

	private void setFilters() {
		// All header flags and the ticked ids are written before the listener fires.
		JobsFilter.getInstance().setShowMyVisits(cbMy.isChecked());
		JobsFilter.getInstance().setShowUnassignedVisits(cbUnassigned.isChecked());
		JobsFilter.getInstance().setShowEveryOneVisits(cbEveryone.isChecked());
		JobsFilter.getInstance().setShowVisistForUsers(mAdapter.getSelectedUsersId());

		if (mListener != null) {
			mListener.onFilterChanged();
		}
	}

	@Override
	public void onClick(View v) {
		// Header rows toggle their own checkbox; the adapter's listener handles the user rows.
		switch (v.getId()) {
		case R.id.my_filter:
			cbMy.setChecked(!cbMy.isChecked());
			break;
		case R.id.unassigned_filter:
			cbUnassigned.setChecked(!cbUnassigned.isChecked());
			break;
		case R.id.everyone_filter:
			cbEveryone.setChecked(!cbEveryone.isChecked());
			break;
		}

	}

	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View headerView = inflater.inflate(R.layout.job_schedule_filter_header, null);

		bindHeaderView(headerView);

		ListView listView = (ListView) inflater.inflate(R.layout.job_schedule_filter_list, null);

		listView.setItemsCanFocus(true);
		// The header is added before setAdapter, as older ListView versions require. Clicks go to
		// row views directly, so the header's one-row offset never affects which user is looked
		// up.
		listView.addHeaderView(headerView);

		mAdapter = new ScheduleFilterAdapter(getActivity(), new ArrayList<User>());
		// Starts from JobsFilter's saved user ids so earlier ticks reappear.
		mAdapter.setSelectedUsersId(JobsFilter.getInstance().getShowVisistForUsers());
		listView.setAdapter(mAdapter);

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
				R.style.Theme_Sherlock_Dialog));
		builder.setTitle(R.string.job_schedule_filter_title);
		builder.setView(listView);
		builder.setPositiveButton(R.string.done_upper_case, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				setFilters();
				dialog.dismiss();
			}
		});
		AlertDialog dlg = builder.create();

		// restartLoader reruns the query every time the dialog is built, discarding any earlier
		// result for this loader id.
		getLoaderManager().restartLoader(691312673, null, this);

		return dlg;
	}

	public void setOnFilterChangedListener(JobsFilter.OnVisitFilterChangedListener listener) {
		mListener = listener;
	}
}
