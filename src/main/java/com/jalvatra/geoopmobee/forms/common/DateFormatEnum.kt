package com.jalvatra.geoopmobee.forms.common

/**
 * The date patterns forms are filled with.
 */
enum class DateFormatEnum(val pattern: String) {
    DATE_FORMAT_FORMS("dd/MM/yyyy hh:mm a")
}
