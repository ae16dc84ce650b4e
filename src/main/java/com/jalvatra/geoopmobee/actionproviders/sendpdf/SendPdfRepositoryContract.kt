/*
 * Declares the one call that turns document instructions into a Single of the raw reply body.
 */
package com.jalvatra.geoopmobee.actionproviders.sendpdf

import com.jalvatra.geoopmobee.api.v2.models.CreateDocumentInstructions

import io.reactivex.Single

import okhttp3.ResponseBody

interface SendPdfRepositoryContract {
    fun sendPdf(createDocumentInstructions: CreateDocumentInstructions): Single<ResponseBody>
}
