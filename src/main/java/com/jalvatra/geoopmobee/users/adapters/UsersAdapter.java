/*
 * Array adapter that draws one row per User, showing name, role, a recent status, avatar, job
 * count and a type icon, with row views reused through a ViewHolder kept in each view's tag. The
 * row whose id matches mSelectedUserId gets a pressed background and an overlay that fades in once
 * after each setSelectedUserId call. The running fade is tracked so that a newer selection can
 * cancel it and hide the old overlay. changeItems replaces the whole list with a single change
 * notification.
 */
package com.jalvatra.geoopmobee.users.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.User;
import com.jalvatra.geoopmobee.ui.views.AvatarImageView;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UsersAdapter extends ArrayAdapter<User> implements Animation.AnimationListener {

	private final LayoutInflater mInflater;
	/**
	 * Captured once in the constructor, so the status-age check is measured against the adapter's
	 * creation time, not each redraw.
	 */
	private final long nowSeconds;
	private final Context _context;
	/**
	 * Set by setSelectedUserId and cleared by the first getView of the selected row, so the fade
	 * plays only once per selection.
	 */
	private boolean mFade;
	private View animating;
	/**
	 * Non-null only while a fade started here has not yet reached onAnimationEnd.
	 */
	private Animation overlayAnimation;
	private long mSelectedUserId;
	/**
	 * Tells onAnimationEnd to hide the overlay of a fade cancelled by a newer selection instead of
	 * showing it.
	 */
	private boolean clearAnimation;
	private static final int LAYOUT = R.layout.users_adapter;

	public UsersAdapter(Context context, List<User> users) {
		super(context, LAYOUT, users);
		mInflater = LayoutInflater.from(context);
		Time myTime = new Time();
		myTime.setToNow();
		// Current time in seconds
		nowSeconds = (myTime.toMillis(true) / 1000);
		_context = context;
	}

	public void changeItems(List<User> newItems) {
		// Turning notifications off keeps clear and addAll from each notifying; a single
		// notifyDataSetChanged follows.
		setNotifyOnChange(false);
		clear();
		addAll(newItems);
		setNotifyOnChange(true);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(LAYOUT, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = ViewHolder.get(convertView);
		}

		User user = getItem(position);
		if (user != null) {
			// Recycled rows can carry an old selection, so both branches set the background and
			// overlay explicitly.
			if (user.getId() == mSelectedUserId) {
				convertView.setBackgroundResource(R.drawable.abs__list_pressed_holo_dark);
				if (mFade) {
					mFade = false;
					animating = holder.selectionOverlay;
					overlayAnimation = AnimationUtils.loadAnimation(
							_context, android.R.anim.fade_in);
					if (overlayAnimation != null) {
						// The fade starts 400 ms after the row is drawn.
						overlayAnimation.setStartOffset(400L); 
						overlayAnimation.setAnimationListener(this);
						holder.selectionOverlay.startAnimation(overlayAnimation);
					}
				} else {
					holder.selectionOverlay.setVisibility(View.VISIBLE);
					mFade = false;
				}
			} else {
				convertView.setBackgroundResource(R.drawable.list_selector);
				holder.selectionOverlay.setVisibility(View.INVISIBLE);
			}

			// The user with id 0 is labelled with a fixed text instead of a name.
			if (user.getId() == 0)
				holder.staffName.setText("Leave Unassigned");
			else {
				// The first name is added with a trailing space only when present: "Ann" and "Lee"
				// give "Ann Lee", and an empty first name gives "Lee".
				String userName = "";
				if(!TextUtils.isEmpty(user.getFirstName()))
					userName = userName + user.getFirstName() + " ";
				userName = userName + user.getLastName();
				holder.staffName.setText(userName);
			}

			if (TextUtils.isEmpty(user.getRole())) {
				holder.staffRole.setVisibility(View.GONE);
			} else {
				holder.staffRole.setVisibility(View.VISIBLE);
				// Upper-casing with a fixed locale keeps the result the same whatever the device
				// locale is.
				holder.staffRole.setText(user.getRole().toUpperCase(Locale.ENGLISH));
			}

			Date statusT = user.getStatusTime();
			// A status is shown only if its time is later than a week (604800 seconds) before
			// nowSeconds: one set 8 days earlier is 691200 seconds old and is hidden, and a
			// missing time becomes 0 and is hidden.
			long currentStatusTimeSeconds = (statusT != null)? statusT.getTime() / 1000L: 0L;

			// Only show statuses set within the last week (604800 seconds)
			if(currentStatusTimeSeconds > nowSeconds - 604800L)
			{
				holder.staffStatus.setText(user.getStatus());
				holder.staffStatus.setVisibility(View.VISIBLE);
			}
			else {
				holder.staffStatus.setVisibility(View.GONE);
			}

			holder.staffImage.bindUserModel(user);
			holder.userId = user.getId();

			int jobs = user.getJobsCount();

			// Zero or negative job counts hide the badge.
			if (jobs > 0) {
				holder.jobsCount.setText(String.valueOf(jobs));
				holder.jobsCount.setVisibility(View.VISIBLE);
			} else
				holder.jobsCount.setVisibility(View.GONE);

			boolean wm =user.isAssignable();

			// Assignable users get the mobile icon and all other users get the admin icon.
			holder.staffTypeIcon.setImageResource(wm? R.drawable.mobile_active:R.drawable.admin_active);
		}

		return convertView;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// After a cancelled fade the old overlay is hidden and the flag reset; after a completed
		// fade the overlay stays visible.
		if (clearAnimation) {
			animating.setVisibility(View.GONE);
			clearAnimation = false;
		} else {
			animating.setVisibility(View.VISIBLE);
		}
		overlayAnimation = null;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	/**
	 * Marks the next getView of the matching row to fade in its overlay; a fade still running is
	 * cancelled and flagged so its end callback hides the old overlay.
	 */
	public void setSelectedUserId(long userId) {
		mSelectedUserId = userId;
		mFade = true;
		if (overlayAnimation != null) {
			clearAnimation = true;
			overlayAnimation.cancel();
			overlayAnimation.reset();
		} else
			clearAnimation = false;
	}


	/**
	 * Holds the row's child views, looked up once at inflation so recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		private AvatarImageView staffImage;
		private TextView staffName;
		private TextView staffRole;
		private TextView staffStatus;
		private View selectionOverlay;
		private TextView jobsCount;
		private ImageView staffTypeIcon;
		private long userId;

		private static ViewHolder get(View convertView) {
			// Only valid for views inflated by this adapter, whose tag is a ViewHolder.
			return (ViewHolder) convertView.getTag();
		}

		private ViewHolder(View convertView) {
			staffImage = (AvatarImageView) convertView.findViewById(R.id.staff_image);
			staffName = (TextView) convertView.findViewById(R.id.staff_name);
			staffRole = (TextView) convertView.findViewById(R.id.staff_role);
			staffStatus = (TextView) convertView.findViewById(R.id.staff_status);
			selectionOverlay = convertView.findViewById(R.id.selection_overlay);
			jobsCount = (TextView) convertView.findViewById(R.id.jobs_count);
			staffTypeIcon = (ImageView) convertView.findViewById(R.id.staff_type_icon);
			convertView.setTag(this);
		}
	}
}
