/*
 * Binds Client objects to list rows that show a display name and, for in-transit sync states, a
 * sync message, and highlights the row whose client id matches mSelectedCustomerId. Calling
 * setSelectedCustomerId arms a one-shot fade-in of that row's selection overlay, which the next
 * getView starts. The adapter listens to that animation and shares the overlayAnimation, animating
 * and clearAnimation fields with its callback to decide whether the overlay ends visible or
 * hidden, including when the selection moves before the fade finishes.
 */
package com.jalvatra.geoopmobee.customers.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.Client;
import com.jalvatra.geoopmobee.api.v2.service.ServiceManager;
import com.jalvatra.geoopmobee.api.v2.utils.ModelUtils;

import java.util.List;

public class CustomersAdapter extends ArrayAdapter<Client> implements Animation.AnimationListener {

	/**
	 * Caches a row's child views; the constructor stores the holder as the row's tag, so a
	 * recycled row gets it back through get instead of repeating the findViewById lookups.
	 */
	public static class ViewHolder {
		private static ViewHolder get(View v) {
			return (ViewHolder) v.getTag();
		}

		private TextView display_name;
		private TextView jobs_count;
		private TextView sync_status;
		private View selectionOverlay;

		private ViewHolder(View v) {
			display_name = (TextView) v.findViewById(R.id.display_name);
			jobs_count = (TextView) v.findViewById(R.id.jobs_count);
			sync_status = (TextView) v.findViewById(R.id.synch_status);
			selectionOverlay = v.findViewById(R.id.selection_overlay);
			v.setTag(this);
		}
	}

	private long mSelectedCustomerId = 0;
	private static final int LAYOUT_ID = R.layout.customers_list_row_item;
	private final LayoutInflater mInflater;
	private final FragmentActivity _fragmentActivity;
	/**
	 * mFade stays true from setSelectedCustomerId until the selected row is next bound;
	 * overlayAnimation and animating hold the running fade and the overlay it targets, and
	 * clearAnimation tells onAnimationEnd to hide that overlay instead of showing it.
	 */
	private boolean mFade;
	private Animation overlayAnimation;
	private View animating;
	private boolean clearAnimation;

	public CustomersAdapter(FragmentActivity fragmentActivity,
			List<Client> objects) {
		super(fragmentActivity, LAYOUT_ID, objects);
		mInflater = LayoutInflater.from(fragmentActivity);
		_fragmentActivity = fragmentActivity;
	}

	/**
	 * Notify-on-change is switched off during clear and the adds so the list is not rebound once
	 * per item, then restored and fired once; an empty list leaves the adapter empty.
	 */
	public void changeItems(List<Client> cursor) {
		setNotifyOnChange(false);
		clear();
		for (Client client : cursor) {
			add(client);
		}
		setNotifyOnChange(true);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(LAYOUT_ID, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = ViewHolder.get(convertView);
		}
		Client cursor = getItem(position);
		if (cursor != null) {

			if (cursor.getId() == mSelectedCustomerId) {
				convertView
						.setBackgroundResource(R.drawable.abs__list_pressed_holo_dark);
				// Only the first bind after a selection change fades the overlay in; later rebinds
				// of the same row show it at once.
				if (mFade) {
					mFade = false;
					animating = holder.selectionOverlay;
					overlayAnimation = AnimationUtils.loadAnimation(
							_fragmentActivity, android.R.anim.fade_in);
					if (overlayAnimation != null) {
						// The overlay is not made visible here; the fade starts after 400 ms and
						// onAnimationEnd sets its final visibility.
						overlayAnimation.setStartOffset(400);
						overlayAnimation.setAnimationListener(this);
						holder.selectionOverlay.startAnimation(overlayAnimation);
					}
					// The selected id is put in the overlay's tag so that, if this view is
					// recycled for another client while still fading, the branch below recognises
					// it and cancels the fade.
					holder.selectionOverlay.setTag(mSelectedCustomerId);
				} else {
					holder.selectionOverlay.clearAnimation();
					holder.selectionOverlay.setVisibility(View.VISIBLE);
					mFade = false;
				}
			} else {
				if (Long.valueOf(mSelectedCustomerId).equals(
						holder.selectionOverlay.getTag())) {
					if (overlayAnimation != null) {
						// clearAnimation is set before cancel so onAnimationEnd hides the overlay
						// rather than showing it; the tag then becomes Integer 0, which the Long
						// comparison above never matches, so the cancel runs once.
						clearAnimation = true;
						overlayAnimation.cancel();
						holder.selectionOverlay.setTag(0);
					}
				}
				convertView.setBackgroundResource(R.drawable.list_selector);
				holder.selectionOverlay.setVisibility(View.INVISIBLE);
			}

			holder.display_name.setText(ModelUtils
					.getClientDisplayNameAndCompany(cursor));

			int sync_status = cursor.getSynchStatus();

			holder.jobs_count.setVisibility(View.GONE);

			// in-transit sync states
			if (sync_status == 2
					|| sync_status == 5
					|| sync_status == 6) {
				holder.sync_status.setVisibility(View.VISIBLE);
				holder.sync_status.setText(ServiceManager
						.inTransitString(cursor));
			} else {
				holder.sync_status.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Runs when the fade completes or is cancelled after it started: a cancelled fade leaves
		// the overlay GONE and a completed one VISIBLE. overlayAnimation is dropped so later
		// selections see nothing pending.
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
		// Ignore...

	}

	@Override
	public void onAnimationStart(Animation animation) {
		// Ignore...

	}

	/**
	 * A pending fade is cancelled with clearAnimation set. If cancel triggered onAnimationEnd,
	 * that callback already hid the overlay and reset the flag; if the flag is still true, the
	 * overlay is hidden here. notifyDataSetChanged then rebinds the rows so the new selection
	 * starts its fade.
	 */
	public void setSelectedCustomerId(long customerId) {
		mSelectedCustomerId = customerId;
		mFade = true;
		if (overlayAnimation != null) {
			Animation pending = overlayAnimation;
			clearAnimation = true;
			pending.cancel();
			pending.reset();
			if (clearAnimation) {
				// The fade had not started, so no end callback ran.
				animating.clearAnimation();
				animating.setVisibility(View.GONE);
				clearAnimation = false;
			}
		} else {
			clearAnimation = false;
		}
		notifyDataSetChanged();
	}
}
