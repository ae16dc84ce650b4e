/*
 * Declares the calls exchanged between the rate picker dialog and its presenter: the presenter
 * loads rates, and the view gets the outcome and messages.
 */
package com.jalvatra.geoopmobee.notes.ratepicker

interface RatePickerDialogContract {
    interface RatePickerViewContract {
        fun successGetRates()
        fun failedGetRates()
        fun showMessage(message: String?)
    }

    interface RatePickerPresenterContract {
        fun getRates()
        fun clear()
        fun start()
    }
}
