package com.jalvatra.geoopmobee;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockDialogFragment;

/**
 * Base of the dialogs that MainActivity opens from a content URI.
 */
public abstract class GpDialogFragment extends RoboSherlockDialogFragment {
}
