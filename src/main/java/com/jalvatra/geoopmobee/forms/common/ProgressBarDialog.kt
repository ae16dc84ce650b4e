/*
 * Builds a dialog fragment that the user cannot dismiss, whose only content is an indeterminate
 * spinner inside a platform AlertDialog.
 */
package com.jalvatra.geoopmobee.forms.common

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.ProgressBar
import androidx.fragment.app.DialogFragment

/**
 * A blocking dialog with a spinning progress bar, shown while a form request runs.
 */
class ProgressBarDialog : DialogFragment() {

    companion object {
        fun newInstance(): ProgressBarDialog {
            val dialog = ProgressBarDialog()
            // Set on the fragment before it is shown, so neither back presses nor outside touches
            // dismiss it; only code that dismisses the fragment closes it.
            dialog.isCancelable = false
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val progress = ProgressBar(requireContext())
        progress.isIndeterminate = true
        return AlertDialog.Builder(requireContext()).setView(progress).create()
    }
}
