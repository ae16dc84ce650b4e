/*
 * Activity that edits a start time, an end time and a whole-hour duration, and keeps them
 * consistent. The values arrive as extras, are kept across recreation through the saved state and
 * are returned by save; times are epoch seconds. Tapping a time records which end is being edited
 * and the picker callback stores the new value, while editing the duration text goes through the
 * same path. Each change passes through refreshTimes, which fills in or adjusts the times and
 * redraws the three fields.
 */
package com.jalvatra.geoopmobee.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.analytics.BaseActivity;
import com.jalvatra.geoopmobee.device.DateTime;

import java.util.Date;

import roboguice.inject.InjectView;

public class DateTimePickerActivity extends BaseActivity implements
		DateTimePicker.OnTimeSelectedListener {

	@InjectView(R.id.time_start_mandatory)
	private View timeStartMandatory;

	@InjectView(R.id.time_end_mandatory)
	private View timeEndMandatory;

	@InjectView(R.id.time_start)
	private TextView timeStart;

	@InjectView(R.id.time_end)
	private TextView timeEnd;

	@InjectView(R.id.time_duration)
	private TextView duration;

	private long mTimeStart;

	private long mTimeEnd;

	/**
	 * Whole hours. It is 1 when no extras arrive, but an extras bundle without time_duration sets
	 * it to 0.
	 */
	private long mDuration = 1;

	public void backPressed(View view) {
		finish();
	}

	private boolean selectStart;

	private boolean mSelfChange;

	/**
	 * After a duration edit (mFromDuration), only a missing time is derived; with both unset,
	 * start becomes now to the minute, and with both set the times stay unchanged. Otherwise
	 * missing times are derived from the duration, and when both exist the duration is recomputed
	 * by integer division: 10:00 to 12:30 gives 9000/3600 = 2. If end is not after start, the end
	 * that was not just picked is moved by the current duration.
	 */
	private void refreshTimes() {
		if (mFromDuration) {
			if (mTimeStart > 0 && mTimeEnd == 0) {
				mTimeEnd = mTimeStart + (mDuration * 3600);
			} else if (mTimeEnd > 0 && mTimeStart == 0) {
				mTimeStart = mTimeEnd - (mDuration * 3600);
			} else if (mTimeStart == 0 && mTimeEnd == 0) {
				Date d = new Date();
				d.setSeconds(0);
				mTimeStart = d.getTime() / 1000;
				mTimeEnd = mTimeStart + (mDuration * 3600);
			}
		} else {
			if (mTimeStart > 0 && mTimeEnd == 0) {
				mTimeEnd = mTimeStart + (mDuration * 3600);
			}
			if (mTimeEnd > 0 && mTimeStart == 0) {
				mTimeStart = mTimeEnd - (mDuration * 3600);
			}

			if (mTimeEnd > 0 && mTimeStart > 0) {
				if (mTimeEnd > mTimeStart) {
					mDuration = (mTimeEnd - mTimeStart) / 3600;
				} else {
					if (selectStart) {
						mTimeEnd = mTimeStart + (mDuration * 3600);
					} else {
						mTimeStart = mTimeEnd - (mDuration * 3600);
					}
				}
			}
		}
		timeStart.setText(DateTime.getTodayorDate(mTimeStart));
		timeEnd.setText(DateTime.getTodayorDate(mTimeEnd));
		// Brackets the programmatic text update so that the TextWatcher does not treat it as a
		// user edit and call refreshTimes again.
		mSelfChange = true;
		duration.setText(String.valueOf(mDuration));
		mSelfChange = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.date_time_picker_activity);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mTimeStart = extras.getLong("time_start");
			mTimeEnd = extras.getLong("time_end");
			mDuration = extras.getLong("time_duration");
		}
		// Saved state, when present, overrides the launch extras.
		if (savedInstanceState != null) {
			mTimeStart = savedInstanceState.getLong("time_start");
			mTimeEnd = savedInstanceState.getLong("time_end");
			mDuration = savedInstanceState.getLong("time_duration");
		}
		refreshTimes();
		timeStart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Records which time the next onTimeSelected result overwrites.
				selectStart = true;
				showDialog(0);
			}
		});
		timeEnd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				selectStart = false;
				showDialog(0);
			}
		});
		duration.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				if (!mSelfChange) {
					try {
						mDuration = Long.valueOf(s.toString());
						// mFromDuration is set for this call only, so refreshTimes derives the
						// times from the new duration instead of recomputing it.
						mFromDuration = true;
						refreshTimes();
						mFromDuration = false;
					} catch (Exception ex) {
						// not a number; keep the previous duration
					}
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
		});
	}

	private boolean mFromDuration;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("time_start", mTimeStart);
		outState.putLong("time_end", mTimeEnd);
		outState.putLong("time_duration", mDuration);
	}

	@Override
	public void onTimeSelected(long timeInSecs) {
		if (selectStart) {
			mTimeStart = timeInSecs;
		} else {
			mTimeEnd = timeInSecs;
		}
		refreshTimes();
	}

	/**
	 * Returns the current values under the same keys that onCreate reads; backPressed finishes
	 * without setting a result.
	 */
	public void save(View view) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("time_start", mTimeStart);
		returnIntent.putExtra("time_end", mTimeEnd);
		returnIntent.putExtra("time_duration", mDuration);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

}
