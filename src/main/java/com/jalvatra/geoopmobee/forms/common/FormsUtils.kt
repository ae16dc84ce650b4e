package com.jalvatra.geoopmobee.forms.common

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import androidx.core.text.HtmlCompat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** The calendar's time in the format's pattern, e.g. "05/03/2024 02:30 PM". */
fun convertDateToDesireFormat(calendar: Calendar, format: DateFormatEnum): String =
    SimpleDateFormat(format.pattern, Locale.getDefault()).format(calendar.time)

/** Asks the user to confirm, with a confirm and a dismiss button and their actions. */
fun showConfirmationDialog(
    context: Context,
    title: String,
    description: String,
    confirm: String,
    confirmAction: DialogInterface.OnClickListener,
    dismiss: String,
    dismissAction: DialogInterface.OnClickListener
) {
    AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(description)
        .setPositiveButton(confirm, confirmAction)
        .setNegativeButton(dismiss, dismissAction)
        .show()
}

/** The HTML text as styled text for a TextView. */
fun String.toHtmlSpan(): CharSequence = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)
