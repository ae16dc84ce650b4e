/*
 * Supplies the raw rates response body as a Single.
 */
package com.jalvatra.geoopmobee.notes.ratepicker

import io.reactivex.Single
import okhttp3.ResponseBody

interface RatePickerDialogRepositoryContract{
    fun getRates(): Single<ResponseBody>
}
