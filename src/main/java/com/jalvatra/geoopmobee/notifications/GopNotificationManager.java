/*
 * Shows server notifications one at a time as banners laid over the current activity's window.
 * Static calls queue them on one shared instance, and only the head of the queue is on screen.
 * Removing the head by timeout, cancel or tap shows the next one with a slide animation. The
 * activity passed to setDelegate supplies the window, and all view work is posted to a main-looper
 * Handler. Until a delegate is set, notifications only pile up in the queue, and setDelegate then
 * shows the head. Tapping a banner runs its action string, either a "view." note action or an
 * "http_redirect:" URL.
 */
package com.jalvatra.geoopmobee.notifications;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalvatra.geoop.api.ApiNotification;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.notes.edit.NoteEditActivity;

import java.util.ArrayList;
import java.util.List;

import roboguice.util.Ln;

public class GopNotificationManager {

	/**
	 * Activity whose window hosts the banners; while it is null nothing is drawn and
	 * removeNotification returns at once.
	 */
	private Activity mActivity;

	/**
	 * Created in setDelegate; while it is null, displayNotificationOnMainThread drops the request
	 * but the notification stays queued.
	 */
	private Handler mHandler;

	private static GopNotificationManager	singleton;

	/**
	 * Queue of pending notifications whose index 0 is the banner on screen; add and remove lock on
	 * this list.
	 */
	private final List<ApiNotification> mNotifications = new ArrayList<ApiNotification>();

	public static void displayNotification(ApiNotification notification) {
		getSingleton().addNotification(notification);
	}

	/**
	 * The view is built and attached later on the main thread, so the caller may be on any thread.
	 */
	private void displayNotificationOnMainThread(final ApiNotification notification, final Animation animation) {
		if (mHandler != null && mActivity != null) {
			mHandler.post(new Runnable() {
				public void run() {
					final View notificationView = getNotificationView(notification, animation);
					if (notificationView != null) {
						getNotificationContainer().addView(notificationView);

						// Duration is in seconds, e.g. 5 gives a 5000 ms timeout; zero or less
						// keeps the banner until it is dismissed.
						if (notification.getDuration() > 0) {
							// Handling timeout
							mHandler.postDelayed(new Runnable() {
								public void run() {
									// Skips banners already taken down by cancel, tap or
									// removeDelegate, so the timeout never drops a second
									// notification.
									if (notificationView.getParent() != null) {
										removeNotification(true, notificationView);
									}
								}

							}, notification.getDuration() * 1000);
						}
					}
				}
			});
		}

	}

	/**
	 * Reuses the container found by id in the window, or adds a full-size FrameLayout to the decor
	 * view with a bottom margin equal to the navigation bar height.
	 */
	private ViewGroup getNotificationContainer() {
		if (mActivity != null) {
			View container = mActivity.getWindow().findViewById(R.id.api_notification_container);
			if (container == null) {
				container = new FrameLayout(mActivity);
				container.setId(R.id.api_notification_container);
				android.view.ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT);

				((FrameLayout.LayoutParams) lp).setMargins(0, 0, 0, getNavigationBarHeight());

				container.setLayoutParams(lp);
				((ViewGroup) mActivity.getWindow().getDecorView()).addView(container, lp);
			}
			return (ViewGroup) container;
		}
		return null;
	}

	private View getNotificationView(final ApiNotification notification, Animation animation) {
		try {
			if (mActivity != null) {
				// Inflated against the container for its layout params but not attached;
				// displayNotificationOnMainThread adds it.
				final View notificationView = LayoutInflater.from(mActivity).inflate(R.layout.api_notification, getNotificationContainer(), false);

				notificationView.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Disabling the button stops a second tap from removing the next
						// notification as well.
						v.setEnabled(false);

						try {
							removeNotification(true, notificationView);
						} catch (Exception e) {
							Ln.e(e);
						}
					}
				});

				TextView messageView = (TextView) notificationView.findViewById(R.id.message);
				messageView.setText(notification.getMessage());

				int icon = notification.getIcon();
				if (icon == 0 || icon < 1 || icon > 5) {
					icon = R.drawable.ic_action_done_light;
				} else {
					icon = 0;
				}

				messageView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);

				TextView descriptionView = (TextView) notificationView.findViewById(R.id.description);
				descriptionView.setText(notification.getDescription());

				notificationView.findViewById(R.id.message_content).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						v.setEnabled(false);

						try {
							// The action is read from the queue head before removeNotification
							// drops it from the list.
							String action = mNotifications.get(0).getAction();
							removeNotification(false, notificationView);

							// Handle action
							handleAction(action);
						} catch (Exception e) {
							Ln.e(e);
						}
					}
				});

				// Level code 1 gives the warning colour, 2 the error colour, and any other value
				// the info colour.
				int color = R.color.notification_info;

				switch (notification.getLevelCode()) {
				case 1:
					color = R.color.notification_warning;
					break;
				case 2:
					color = R.color.notification_error;
					break;
				}

				View notificationContent = notificationView.findViewById(R.id.notification_content);
				notificationContent.setBackgroundColor(mActivity.getResources().getColor(color));

				// setDelegate passes null here, so a re-shown banner appears without animation.
				notificationView.setAnimation(animation);

				return notificationView;
			}
		} catch (Exception e) {}

		return null;
	}

	private static GopNotificationManager getSingleton() {
		if (singleton == null) {
			singleton = new GopNotificationManager();
		}

		return singleton;
	}

	/**
	 * Null actions and actions with any other prefix are ignored.
	 */
	private void handleAction(String action) {
		if (action != null) {
			if (action.startsWith("view")) {
				handleViewAction(action);
			} else if (action.startsWith("http_redirect:")) {
				handleHttpRedirect(action);
			}
		}
	}

	private void handleHttpRedirect(String action) {
		try {
			// Everything after the prefix is parsed as the URI of an ACTION_VIEW intent.
			action = action.replace("http_redirect:", "");
			Intent browR = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
			mActivity.startActivity(browR);
		} catch (Exception e) {
			Ln.e(e);
		}

	}

	private void handleViewAction(String action) {
		try {
			// For example, "view.note.42" splits into view, note and 42, and note 42 is opened; a
			// missing part throws and is only logged.
			String[] tags = action.split("[.]");
			if (tags[1].equalsIgnoreCase("note")) {
				viewNote(tags[2]);
			}
		} catch (Exception e) {
			Ln.e(e);
		}
	}

	/**
	 * Without an activity the queue is simply cleared; otherwise each pass removes the topmost
	 * banner without animation and pops the head.
	 */
	public static void removeAll() {
		while (singleton.mNotifications.size() > 0) {
			if (singleton.mActivity == null) {
				synchronized (singleton.mNotifications) {
					singleton.mNotifications.clear();
				}
			} else {
				singleton.removeNotification(false, null);
			}
		}
	}

	public static void removeNotificationDelegate(Activity activity) {
		getSingleton().removeDelegate(activity);
	}

	public static void setNotificationDelegate(Activity activity) {
		getSingleton().setDelegate(activity);
	}

	private void viewNote(String noteId) {
		viewNote(mActivity, Long.valueOf(noteId));
	}

	/** Opens the note in its editor, for the banner's view action and the notifications list's note entry. */
	static void viewNote(Activity activity, long noteId) {
		Intent noteEdit = new Intent(activity, NoteEditActivity.class);
		noteEdit.putExtra("note_id", noteId);
		noteEdit.putExtra("mode", 0);
		noteEdit.putExtra("view_attachment", true);
		// SINGLE_TOP reuses an editor that is already on top instead of stacking a new one.
		noteEdit.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(noteEdit);
	}

	public void addNotification(ApiNotification notification) {
		synchronized (mNotifications) {
			mNotifications.add(notification);

			// Only a notification that lands in an empty queue is shown at once; later ones wait
			// until the head is removed.
			if (mNotifications.size() == 1 && mActivity != null) {
				Animation slideIn = AnimationUtils.loadAnimation(mActivity, R.anim.slide_in_bottom);
				slideIn.setDuration(1000);
				displayNotificationOnMainThread(notification, slideIn);
			}
		}
	}

	public int getNavigationBarHeight() {
		// Returns 0 on devices with a permanent menu key or when the platform has no
		// navigation_bar_height dimension.
		boolean hasMenuKey = ViewConfiguration.get(mActivity).hasPermanentMenuKey();
		int id = mActivity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");

		if (id > 0 && !hasMenuKey) {
			return mActivity.getResources().getDimensionPixelSize(id);
		}
		return 0;
	}

	public void removeDelegate(Activity activity) {
		// Only the current delegate can detach, so a stale activity cannot clear a newer one; the
		// queue is kept for the next setDelegate.
		if (mActivity == activity) {
			ViewGroup container = getNotificationContainer();
			while (container.getChildCount() > 0) {
				View childView = container.getChildAt(0);
				container.removeViewAt(0);

				if (childView.getAnimation() != null) {
					childView.getAnimation().cancel();
				}
			}
			mActivity = null;
		}
	}

	/**
	 * A null removeView means the last child of the container. The head is dropped, and if more
	 * remain the next one slides in from the right while this one slides out left. Otherwise the
	 * banner slides out at the bottom over 400 ms.
	 */
	public void removeNotification(boolean showAnimation, View removeView) {
		synchronized (mNotifications) {
			if (mActivity == null) {
				return;
			}

			ViewGroup container = getNotificationContainer();
			// Proceeds if there is a banner or a queued notification, so the queue still shrinks
			// when no view is attached.
			if (container != null && (container.getChildCount() > 0 || mNotifications.size() > 0)) {
				final View viewToBeRemoved = removeView == null ? container.getChildAt(container.getChildCount() - 1) : removeView;

				Animation.AnimationListener listener = new NotificationAnimationListener(viewToBeRemoved);

				if (mNotifications.size() > 0) {
					mNotifications.remove(0);
				}

				Animation slideOut = null;
				if (mNotifications.size() > 0) {
					slideOut = AnimationUtils.loadAnimation(mActivity, R.anim.slide_out_left);
					Animation slideIn = AnimationUtils.loadAnimation(mActivity, R.anim.slide_in_right);
					displayNotificationOnMainThread(mNotifications.get(0), slideIn);
				} else {
					slideOut = AnimationUtils.loadAnimation(mActivity, R.anim.slide_out_bottom);
					slideOut.setDuration(400);
				}

				if (showAnimation) {
					slideOut.setAnimationListener(listener);
					viewToBeRemoved.startAnimation(slideOut);
				} else {
					// Without animation the view is detached at once instead of by the listener.
					container.removeView(viewToBeRemoved);
				}
			}
		}

	}

	public void setDelegate(Activity activity) {
		mActivity = activity;
		// A fresh Handler on the main looper is made each time.
		mHandler = new Handler(Looper.getMainLooper());

		synchronized (mNotifications) {
			if (mNotifications.size() > 0) {
				displayNotificationOnMainThread(mNotifications.get(0), null);
			}
		}
	}

	/**
	 * Detaches a banner once its slide-out animation ends.
	 */
	public static class NotificationAnimationListener implements Animation.AnimationListener {
		private final View	mView;

		public NotificationAnimationListener(View view) {
			mView = view;
		}

		public void onAnimationStart(Animation animation) {

		}

		public void onAnimationEnd(Animation animation) {
			// Removal is posted to run after the animation callback, and the parent check stops a
			// view from being removed twice.
			mView.post(new Runnable() {
				public void run() {
					if (mView.getParent() != null) {
						singleton.getNotificationContainer().removeView(mView);
					}
				}
			});
		}

		public void onAnimationRepeat(Animation animation) {

		}
	}
}
