package com.jalvatra.geoopmobee.notifications;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.Notification;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.device.DateTime;

import java.sql.SQLException;
import java.util.List;

import roboguice.util.Ln;

/**
 * Binds stored Notification rows into list rows, reusing inflated rows through a ViewHolder kept
 * in each view's tag. A row is bold until its synch status is 3, and its delete button removes the
 * record from the notifications repository.
 */
public class NotificationAdapter extends ArrayAdapter<Notification> {

	/**
	 * Caches the row's child views so a recycled row skips findViewById.
	 */
	public static class ViewHolder {
		private TextView _title;
		private TextView _message;
		private TextView _timeStamp;
		private FrameLayout _deleteNotification;

		private ViewHolder() {
		}
	}

	private final LayoutInflater _inflater;
	private final int _layout;

	public NotificationAdapter(final Context context, final int layoutResId, final List<Notification> objects) {
		super(context, layoutResId, objects);
		_inflater = LayoutInflater.from(context);
		_layout = layoutResId;
	}

	/**
	 * Change notices are off while clearing and adding, so the list refreshes once at the end
	 * instead of once per item.
	 */
	public void changeItems(final List<Notification> data) {
		setNotifyOnChange(false);
		clear();
		for (final Notification item : data) {
			this.add(item);
		}
		setNotifyOnChange(true);
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ViewHolder holder;
		final Notification item = getItem(position);
		if (convertView == null) {
			convertView = _inflater.inflate(_layout, parent, false);
			holder = new ViewHolder();
			holder._title = (TextView) convertView.findViewById(R.id.notification_title);
			holder._message = (TextView) convertView.findViewById(R.id.notification_message);
			holder._timeStamp = (TextView) convertView.findViewById(R.id.notification_timestamp);
			holder._deleteNotification = (FrameLayout) convertView.findViewById(R.id.notification_delete);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The listener is set on every bind because a recycled row would otherwise delete the item
		// it showed before. A deleted item stays in this adapter until new data reaches
		// changeItems.
		holder._deleteNotification.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					GeoopApplication.dbFactory.getNotificationsRepository().delete(item);
				} catch (SQLException e) {
					Ln.e(e);
				}
			}
		});
		// Synch status 3 marks a notification as already opened; others are shown in bold
		if (item.getSynchStatus() != 3) {
			holder._title.setTypeface(Typeface.DEFAULT_BOLD);
			holder._message.setTypeface(Typeface.DEFAULT_BOLD);
		} else {
			holder._title.setTypeface(Typeface.DEFAULT);
			holder._message.setTypeface(Typeface.DEFAULT);
		}
		holder._title.setText(item.getTitle());
		holder._message.setText(item.getMessage());
		// The updated time is in milliseconds.
		holder._timeStamp.setText(DateTime.formatDateFromMilliseconds(item.getUpdated()));
		return convertView;
	}
}
