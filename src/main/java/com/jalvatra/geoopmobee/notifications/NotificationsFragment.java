/*
 * Lists the notifications stored on the device, reloading them through NotificationsLoader
 * whenever content under the notification URI changes while the fragment is resumed. Tapping a row
 * marks it opened (synch status 3). It then opens the job or visit it refers to by an ACTION_VIEW
 * URI, or the note in its editor, and shows an alert if that record is gone. After each load, if
 * the last row is a new-app invite and the preference flag is set, the flag is cleared and the
 * visit list opens once.
 */
package com.jalvatra.geoopmobee.notifications;

import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.jalvatra.geoopmobee.GpFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.models.Notification;
import com.jalvatra.geoopmobee.api.v2.models.Visit;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.preferences.Preferences;
import com.jalvatra.geoopmobee.utils.UIUtil;
import com.jalvatra.geoopmobee.utils.Utils;
import com.jalvatra.geoopmobee.utils.logger.EventLogger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class NotificationsFragment extends GpFragment implements LoaderManager.LoaderCallbacks<List<Notification>> , AdapterView.OnItemClickListener {

	private Boolean hasNewInviteNotification = false;

	private NotificationAdapter	_adapter;

	@InjectView(R.id.list)
	private ListView					_listView;

	@InjectView(R.id.empty)
	private View						_empty;

	/**
	 * Skips the restart when the fragment is not attached, since a queued change callback can
	 * still arrive after that.
	 */
	private void restartLoaders() {
		if(!isAdded()) {
			return;
		}
		// Restarting throws away the old result and runs a fresh query.
		getLoaderManager().restartLoader(NotificationsLoader.LOADER_ID, null, this);
	}

	@Override
	public Loader<List<Notification>> onCreateLoader(final int id, final Bundle arguments) {
		return new NotificationsLoader(getActivity());
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.notifications_main, container, false);
		return v;
	}

	@Override
	public void fillData() {
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public void initLoaders() {
	}

	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		final Notification n = _adapter.getItem(position);
		// Mark the notification as opened
		n.setSynchStatus(3);
		try {
			// A failed update is only logged; the tap still opens the record.
			GeoopApplication.dbFactory.getNotificationsRepository().update(n);
		} catch (SQLException e) {
			Ln.e(e);
		}
		final long entityId = n.getEntityId();
		boolean doesNotExist = false;

		Uri uri_ = null;
		try {
			// Job and Visit build a URI to open below, Note opens the editor directly, and any
			// other type is only marked opened.
			switch (n.getNotificationEntityType()) {
			case Job:
				uri_ = DefaultContract.Job.buildUriForId(entityId);
				// A missing row comes back null, so the isDeleted call throws and the catch below
				// reports the record as not existing.
				final Job j = GeoopApplication.dbFactory.getJobsRepository().queryForId(entityId);
				if (j.isDeleted()) {
					uri_ = null;
					doesNotExist = true;
				}
				break;
			case Visit:
				uri_ = DefaultContract.Visit.buildVisitIdUri(entityId);
				final Visit v = GeoopApplication.dbFactory.getVisitsRepository().queryForId(entityId);
				if (v.isDeleted()) {
					uri_ = null;
					doesNotExist = true;
				}
				break;
			case Note:
				final Note no = GeoopApplication.dbFactory.getNotesRepository().queryForId(entityId);
				if (no.isDelete()) {
					doesNotExist = true;
				} else {
					GopNotificationManager.viewNote(getActivity(), entityId);
				}
				break;
			default:
				break;
			}
		} catch (final SQLException | NullPointerException e) {
			uri_ = null;
			doesNotExist = true;
		}
		if (doesNotExist) {
			final String string = Utils.Capitalize(n.getEntityType()) + " does not exist.";
			Utils.alert(getActivity(), string);
		}

		if (uri_ != null) {
			final Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(uri_);
			startActivity(i);
		}
	}

	@Override
	public void onLoaderReset(final Loader<List<Notification>> loader) {
	}

	/**
	 * Any change under the notification URI restarts the loader on the main thread.
	 */
	private final ContentObserver _observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
		@Override
		public void onChange(final boolean selfChange) {
			restartLoaders();
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		getContentResolver().unregisterContentObserver(_observer);
	}

	@Override
	public void onResume() {
		// Registered with descendants included, so a change to any single notification URI reloads
		// the list; onPause unregisters it.
		getContentResolver().registerContentObserver(DefaultContract.Notification.CONTENT_URI, true, _observer);
		if (isAdded()) {
			// initLoader reuses a running loader and its last result instead of querying again.
			getLoaderManager().initLoader(NotificationsLoader.LOADER_ID, null, this);
		}
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		EventLogger.INSTANCE.recordLifecycle("NotificationsFragment", "Started");
	}

	@Override
	public void onStop() {
		super.onStop();
		EventLogger.INSTANCE.recordLifecycle("NotificationsFragment", "Stopped");
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The adapter starts empty and is filled by onLoadFinished.
		_adapter = new NotificationAdapter(getActivity(), R.layout.notifications_row_item, new ArrayList<Notification>());
		_listView.setAdapter(_adapter);
		_listView.setEmptyView(_empty);
		_listView.setOnItemClickListener(this);
	}

	@Override
	public void onLoadFinished(final Loader<List<Notification>> loader, final List<Notification> result) {
		_adapter.changeItems(result);
		if(_adapter.getCount() > 0) {
			// The loader sorts by updated descending, so the last row is the one updated longest
			// ago.
			Notification n = _adapter.getItem(_adapter.getCount() - 1);
			if(n.getNotificationEntityType() == Notification.NotificationEntityType.NewAppInvite && Preferences.isNewAppInviteNotification()) {
				// The flag is cleared before opening, so later reloads don't open the visit list
				// again.
				Preferences.setIsNewAppInviteNotification(false);
				final Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(DefaultContract.Visit.CONTENT_URI);
				i.addCategory(UIUtil.getIntentCategory(getActivity()));
				startActivity(i);
			}
		}
	}
}
