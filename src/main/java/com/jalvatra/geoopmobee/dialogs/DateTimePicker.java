/*
 * Dialog fragment for choosing a date and a 24-hour time, optionally no earlier than a minimum
 * passed in its arguments. onCreateDialog builds the pickers and the dialog, and onResume loads
 * them with the time given to setTime or with the current time. The SET button checks the choice
 * against the minimum and passes it to the OnTimeSelectedListener. Times given to setTime and to
 * the listener are in seconds, while the minimum is in milliseconds.
 */
package com.jalvatra.geoopmobee.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.annotation.NonNull;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockDialogFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.utils.Utils;

import java.util.Calendar;

public class DateTimePicker extends RoboSherlockDialogFragment {

	public static final int ID = 100;

	private static final String TAG_MIN_DATE_AND_TIME = "TAG_MIN_DATE_AND_TIME";

	/**
	 * Argument value that means no minimum; any picked time after the epoch passes the SET check
	 * against -1.
	 */
	private static final long NO_VALUE = -1;

	private DatePicker mDate;

	private OnTimeSelectedListener mListener;

	private long mShowTime;

	private long minDateAndTime;

	private TimePicker mTime;

	// briefly moves the picker to another month and back so it redraws after setMinDate
	private void fudgeDate() {
		// A background thread sleeps so that each update runs as its own UI-thread task, 50 ms
		// apart. It records the shown day and month, jumps to day 2 of the month two ahead,
		// wrapping within the same year (month index 11 goes to (11+2)%12 = 1), and then restores
		// the recorded day and month.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new Thread(new Runnable() {
					public void run() {
						Utils.sleep(50);
						final int day = mDate.getDayOfMonth();
						final int month = mDate.getMonth();
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mDate.updateDate(mDate.getYear(),
										(mDate.getMonth() + 1 + 1) % 12, 2);
							}
						});
						Utils.sleep(50);
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mDate.updateDate(mDate.getYear(), month, day);
							}
						});
					}
				}).start();
			}
		});
	}

	public static DateTimePicker newInstance() {
		return newInstance(null);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View v = View.inflate(getActivity(), R.layout.date_time_dialog, null);
		mDate = (DatePicker) v.findViewById(R.id.date_picker);
		mTime = (TimePicker) v.findViewById(R.id.time_picker);
		mTime.setIs24HourView(Boolean.TRUE);

		final Bundle args = getArguments();

		if (args != null) {
			minDateAndTime = args.getLong(TAG_MIN_DATE_AND_TIME, NO_VALUE);

			if (minDateAndTime != NO_VALUE) {
				try {
					mDate.setMinDate(minDateAndTime);
					// If setMinDate or the redraw throws, the error is reported to the bug tracker
					// and the dialog still opens.
					fudgeDate();
				} catch (Exception ex) {
					GeoopApplication.getBugTraker().logAndSendError(ex);
				}
			}
		}

		final AlertDialog timeDialog = new AlertDialog.Builder(getActivity())
				.setView(v).setPositiveButton("SET", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Ignore we do this on show for setting the positive
						// button;
					}
				}).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();

		// Called here because getButton returns the button only once the dialog has been shown.
		timeDialog.show();

		timeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Calendar cal = Calendar.getInstance();
						// clear zeroes every field, milliseconds included, so the result falls
						// exactly on the picked minute.
						cal.clear();
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.MINUTE, mTime.getCurrentMinute());
						cal.set(Calendar.HOUR_OF_DAY, mTime.getCurrentHour());
						cal.set(Calendar.DAY_OF_MONTH, mDate.getDayOfMonth());
						cal.set(Calendar.MONTH, mDate.getMonth());
						cal.set(Calendar.YEAR, mDate.getYear());
						Calendar minCal = Calendar.getInstance();
						minCal.setTimeInMillis(minDateAndTime);

						// Both values are in milliseconds. An earlier choice shows an error and
						// keeps the dialog open, and without a listener a valid choice also leaves
						// it open.
						if (cal.getTimeInMillis() < minDateAndTime) {
							Utils.say(getActivity().getString(
									R.string.date_time_end_error));
						} else {
							if (mListener != null) {
								mListener.onTimeSelected(cal.getTimeInMillis() / 1000L);
								timeDialog.dismiss();
							}
						}
					}
				});

		return timeDialog;
	}

	@Override
	public void onResume() {
		super.onResume();
		Calendar cal = Calendar.getInstance();
		// mShowTime is in seconds, and 0 or less shows the current time; because this runs in
		// onResume, the pickers are reset each time the fragment resumes.
		if (mShowTime > 0) {
			cal.setTimeInMillis(mShowTime * 1000);
		}
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);

		// There is no change listener; the picker values are read only when SET is pressed.
		mDate.init(year, month, day, null);
		mTime.setCurrentHour(hour);
		mTime.setCurrentMinute(minute);
	}

	public void setOnTimeSelectedListener(OnTimeSelectedListener l) {
		mListener = l;
	}

	public void setTime(long timeInSecs) {
		mShowTime = timeInSecs;
	}

	public static DateTimePicker newInstance(Long minDateAndTime) {
		DateTimePicker frag = new DateTimePicker();
		Bundle args = new Bundle();
		// A null minimum is stored as NO_VALUE so that onCreateDialog can tell it apart.
		args.putLong(TAG_MIN_DATE_AND_TIME, minDateAndTime != null ? minDateAndTime : NO_VALUE);
		frag.setArguments(args);
		return frag;
	}

	public interface OnTimeSelectedListener {
		public void onTimeSelected(long timeInSecs);
	}

}
