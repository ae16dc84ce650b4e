/*
 * Keeps one int in the preference store: the declared default is read as an int, persisted on
 * first setup or restored later, shown on a 0 to 59 seek bar when the dialog opens, and saved only
 * when the dialog closes with the positive button.
 */
package com.jalvatra.geoopmobee.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * An int preference picked on a seek bar in a dialog. The value is zero-based (0 to 59), as
 * GPSTrackingPreference reads it.
 */
public class SeekBarPreference extends DialogPreference {

	private static final int MAX = 59;
	private int value;
	private SeekBar seekBar;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// When restoring, the field's current value, 0 until set, is the fallback if nothing was
		// persisted; otherwise the default from onGetDefaultValue is used and written at once.
		value = restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue;
		if (!restorePersistedValue) {
			persistInt(value);
		}
	}

	@Override
	protected View onCreateDialogView() {
		seekBar = new SeekBar(getContext());
		seekBar.setMax(MAX);
		seekBar.setProgress(value);
		return seekBar;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// callChangeListener lets a listener reject the new progress; if it does, the stored value
		// stays as it was.
		if (positiveResult && callChangeListener(seekBar.getProgress())) {
			value = seekBar.getProgress();
			persistInt(value);
			notifyChanged();
		}
	}
}
