/*
 * Pairs a presenter that starts, clears and sends a document request with a view that learns of
 * success, failure or a message to show.
 */
package com.jalvatra.geoopmobee.actionproviders.sendpdf

import com.jalvatra.geoopmobee.api.v2.models.CreateDocumentInstructions

interface SendPdfContract {

    interface SendPdfPresenterContract {

        fun start()
        fun clear()
        fun sendPdf(createDocumentInstructions: CreateDocumentInstructions)
    }

    interface SendPdfViewContract {
        fun successSendingPdf()
        fun failedSendingPdf()
        fun showMessage(page: String, message: String?)
    }
}
