/*
 * Turns incoming push messages into app notifications and keeps the push registration id in
 * preferences. `onMessage` builds a `Notification` model from the intent extras, then starts a
 * worker thread. That thread waits for conflicting actions to clear, dispatches a background sync
 * and, when the sync reports completion, shows a system notification and stores the record.
 * Registration saves the id under a key tied to the app version code, then dispatches an
 * authentication action with the first matching account's credentials. Unregistration overwrites
 * the saved id with an empty string.
 */
package com.jalvatra.geoopmobee;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;
import com.jalvatra.geoopmobee.api.v2.models.Notification;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.api.v2.service.Background.BackgroundSynchronizationActionSimple;
import com.jalvatra.geoopmobee.api.v2.service.BaseAction;
import com.jalvatra.geoopmobee.api.v2.service.BaseActionResult;
import com.jalvatra.geoopmobee.api.v2.service.authentication.AuthenticationCommandAction;
import com.jalvatra.geoopmobee.api.v2.service.notes.RetrieveNotesAction;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.preferences.Preferences;
import com.jalvatra.geoopmobee.utils.Utils;

import org.joda.time.DateTime;

import roboguice.util.Ln;

public class GCMIntentService extends GCMBaseIntentService {
	
	public static final String GCM_SENDER_ID = "62887551097";
	
	public GCMIntentService() {
		// The sender id is handed to the base service, which uses it when registering for
		// messages.
		super(GCMIntentService.GCM_SENDER_ID);
	}
	
	@Override
	protected void onError(Context arg0, String arg1) {
	}
	
	@Override
	protected void onMessage(final Context context, Intent intent) {
		
		// create notification.
		final Notification notification = createNotificationFromIntent(intent, context);

		new Thread(new Runnable() {
			@Override
			public void run() {

				// wait until all conflicting operations are finished and then
				// execute the background sync.
				// but if there are no conflicting/sync operations running
				// immediately dispatch bg sync.
				BackgroundSynchronizationActionSimple bgAction = new BackgroundSynchronizationActionSimple(GCMIntentService.this);
				// Polls once a second for at most 30 counted sleeps. For example, if conflicting
				// actions clear after 4.5 s, the loop exits after the fifth sleep. If they never
				// clear, the sync is still dispatched after about 30 s. An interrupted sleep is
				// not counted.
				int secondsWaited = 0;
				while (secondsWaited < 30
						&& bgAction.conflictingBaseActionsRunningOrQueued()) {
					try {
						Thread.sleep(1000);
						secondsWaited++;
					} catch (Exception e1) {
						// intentionally ignored.
					}
				}
				
				//ensure the background has gone through all states.
				Utils.sleep(2000);
				
				// after background sync is finished, check if the display is
				// allowed
				// and update the database.
				bgAction.setBaseActionCompletedListener(new BaseAction.IBaseActionCompleted() {

					@Override
					public void onBaseActionCompleted(
							BaseAction action,
							BaseActionResult result) {
						performGUIOperationsOnNotification(notification);
					}

				});
				// The completion listener is attached before dispatch, so the GUI step runs only
				// once the sync reports completion.
				bgAction.setOnExtraThread(true);
				bgAction.dispatchAction();

				// retrieve the updated notes
				if (notification.isUpdateNotes()) {
					// Notes retrieval is dispatched right after the sync is dispatched, without
					// waiting for it. An entity id of 0 means the extra was missing or empty.
					long entityId = notification.getEntityId();
					if (entityId > 0) {
						RetrieveNotesAction action = new RetrieveNotesAction(
								entityId);
						action.setOnExtraThread(true);
						action.dispatchAction();
					}
				}
			}
		}).start();
		
	}
	
	/**
	 * Chooses what to show by action type. UpdateApplication only triggers the version check. Sync
	 * shows nothing. Every other type is shown and saved when the model allows display, and any
	 * exception there is logged instead of thrown.
	 */
	private void performGUIOperationsOnNotification(Notification notification) {
		Notification.NotificationActionType actionType = notification
				.getNotificationActionType();
		
		// if a new app version may be available, display the update notification.
		if (actionType == Notification.NotificationActionType.UpdateApplication) {
			showUpdateApplicationNotification(notification);
		}

		// display an entity notification
		if (actionType != Notification.NotificationActionType.Sync
				&& actionType != Notification.NotificationActionType.UpdateApplication) {
			try {
				if (notification.isDisplayNotification()) {
					handleEntityNotification(notification);

					// The record is saved even when `handleEntityNotification` skipped showing it
					// because of the user preference or the entity type.
					GeoopApplication.dbFactory.getNotificationsRepository()
							.create(notification);
				}
			} catch (Exception e) {
				GeoopApplication.getBugTraker().logAndSendError(e);
			}
		}
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		
		// If everything goes well, on success this is called
		// with the registration_id that we need !
		// We will now also contact our server to store this id for us
		// so that when it needs to send us data it will send it with this id
		updateGCMPreference(regId, context);

		sendRegistrationIdToServer();

	}

	/**
	 * Reads the application instance, not a caller's context. Only the first account of the app's
	 * type is used, and nothing happens when there is none.
	 */
	public static void sendRegistrationIdToServer() {
		Context context = GeoopApplication.instance();
		AccountManager am = AccountManager.get(context);
		if (am != null) {
			Account[] accounts = am.getAccountsByType(context
					.getString(R.string.geoop_account_type));
			if (accounts.length > 0) {
				Account account = accounts[0];
				String username = account.name;
				String password = am.getPassword(account);

				AuthenticationCommandAction authAction = new AuthenticationCommandAction(
						username, password);
				authAction.dispatchAction();
			}
		}
	}
	
	@Override
	protected void onUnregistered(Context context, String regId) {
		// Clears the id by writing an empty string under the same version-keyed preference.
		updateGCMPreference("", context);
	}
	
	/**
	 * Missing title or message falls back to string resources. `entity_id` and `mobiuserid` become
	 * 0 when missing or empty, and a non-numeric value makes `Long.parseLong` throw.
	 * `update_notes` is true only for the text "true" in any case. The timestamp is the receive
	 * time, not a value sent with the message.
	 */
	private Notification createNotificationFromIntent(Intent intent,
			Context context) {
		String title = intent.getStringExtra("title");
		if (title == null) {
			title = context
					.getString(R.string.geoop_notifications_default_title);
		}
		String message = intent.getStringExtra("message");
		if (message == null) {
			message = context.getResources().getString(
					R.string.geoop_notifications_default_message);
		}
		String action = intent.getStringExtra("action");
		String entityIdStr = intent.getStringExtra("entity_id");
		long entityId = 0;
		if (!TextUtils.isEmpty(entityIdStr)) {
			entityId = Long.parseLong(entityIdStr);
		}
		String entityType = intent.getStringExtra("entity_type");
		boolean updateNotes = Boolean.parseBoolean(intent
				.getStringExtra("update_notes"));
		String mobiuserid = intent.getStringExtra("mobiuserid");
		long mobiuserId = 0;
		if (!TextUtils.isEmpty(mobiuserid)) {
			mobiuserId = Long.parseLong(mobiuserid);
		}
		long updated = DateTime.now().getMillis();

		Notification notification = new Notification();
		notification.setTitle(title);
		notification.setMessage(message);
		notification.setAction(action);
		notification.setEntityId(entityId);
		notification.setEntityType(entityType);
		notification.setUpdateNotes(updateNotes);
		notification.setUser(mobiuserId);
		notification.setUpdated(updated);

		return notification;
	}
	
	/**
	 * The display preference defaults to true when never set. Only Job and Visit entities produce
	 * a system notification.
	 */
	private void handleEntityNotification(Notification notification) {

		/*
		 * check the user preferences before showing the message
		 */
			boolean displayNotified = Preferences.getBoolean(
                    getString(R.string.key_display_notification), this, true);

            if(displayNotified){
                Notification.NotificationEntityType type = notification
                        .getNotificationEntityType();

                switch (type) {
                case Job:
                case Visit:
                    showEntityNotification(notification);
                    break;
                default:
                    break;
                }
            }

	}
	
	private void showEntityNotification(Notification notification) {
		try {
			sendAndroidNotification(createAndroidNotification(
					notification,
					notification.getTitle(),
					notification.getMessage(),
					DefaultContract.Notification.CONTENT_URI));
		} catch (Exception e) {
			GeoopApplication.getBugTraker().logAndSendError(e);
		}
	}

	private void showUpdateApplicationNotification(Notification notification) {
		try {

			// For update messages the entity id is compared with the installed version code. For
			// example, entity id 42 against version 41 shows the notice, while 41 or lower shows
			// nothing.
			if (notification.getEntityId() > Utils.getVersionCode()) {
				sendAndroidNotification(createAndroidNotification(
						notification,
						"Version Update",
						"There is a new application version available. Please click here to update.",
						Uri.parse("market://details?id=com.jalvatra.geoopmobee")));
			}

		} catch (Exception e) {
			Ln.e(e);
		}
	}
	
	private void sendAndroidNotification(android.app.Notification notification) {
		NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Every notification uses id 0, so each new one replaces the one already shown.
		mNM.notify(0, notification);
	}

	/**
	 * The tap opens an ACTION_VIEW intent on the given uri. The shown time is the model's
	 * `updated` value, and the notification disappears once tapped.
	 */
	private android.app.Notification createAndroidNotification(Notification notification,
			String title, String text, Uri uri) {
		Intent androidIntent = new Intent(Intent.ACTION_VIEW);
		androidIntent.setData(uri);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				androidIntent, 0);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(text);
		mBuilder.setWhen(notification.getUpdated());
		mBuilder.setSmallIcon(R.drawable.ic_launcher);
		mBuilder.setDefaults(android.app.Notification.DEFAULT_SOUND);
		// Dismiss Notification
		mBuilder.setAutoCancel(true);
		mBuilder.setContentIntent(pendingIntent);
		return mBuilder.build();
	}

	private void requestImmediateSync(Notification notification) {
		// request immediate background sync.
		GeoopApplication.instance().requestImmediateBackgroundSync(false);
	}

	private void updateGCMPreference(String regId, Context context) {
		// The key includes the version code, so an id saved under one version is not found under
		// another version's key.
		Preferences.setString(Utils.getVersionCode() + "_gcm", context, regId);
	}
	
}
