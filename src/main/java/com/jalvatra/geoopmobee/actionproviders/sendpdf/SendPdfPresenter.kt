/*
 * Sends a document request through the repository on an IO thread and handles the reply on the
 * Android main thread. The reply body is XML. If its success flag is true, the note element is
 * parsed, converted and saved to the local database, and the view hears of success once the save
 * completes. Otherwise the status message, or the failure's text, is shown and logged through
 * triggerError. Every subscription is held in one composite until clear disposes of it.
 */
package com.jalvatra.geoopmobee.actionproviders.sendpdf

import android.util.Xml

import com.jalvatra.geoop.api.v1.NotesGetter
import com.jalvatra.geoopmobee.api.v2.models.CreateDocumentInstructions
import com.jalvatra.geoopmobee.api.v2.models.Note
import com.jalvatra.geoopmobee.api.v2.provider.DefaultFactory
import com.jalvatra.geoopmobee.application.GeoopApplication
import com.jalvatra.geoopmobee.utils.logger.EventLogger

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers

import java.io.StringReader

import org.kxml2.io.KXmlParser
import org.xmlpull.v1.XmlPullParser

class SendPdfPresenter(sendPdfViewContract: SendPdfContract.SendPdfViewContract) : SendPdfContract.SendPdfPresenterContract {

    /**
     * Element name that processNotes moves the parser to before handing it to NotesGetter.
     */
    private val ROOT = "note"
    /**
     * Prefix only; callers append " note(s)" to finish the sentence.
     */
    private val LOCAL_DATABASE_ERROR_MESSAGE = "Please contact customer support. There has been an error in saving your"
    private val API_ERROR_MESSAGE = "Please contact customer support. There has been an error in syncing your"

    /**
     * Built here rather than passed in, so this presenter always uses the Retrofit-backed
     * repository.
     */
    private val repository: SendPdfRepositoryContract = SendPdfRepositoryContractImpl()
    private val view: SendPdfContract.SendPdfViewContract = sendPdfViewContract
    private val mCompositeDisposable = CompositeDisposable()

    override fun start() {
    }

    /**
     * clear cancels any running request. The later dispose makes the composite dispose any
     * disposable added afterwards at once, so sendPdf has no effect after this call.
     */
    override fun clear() {
        mCompositeDisposable.clear()
        mCompositeDisposable.dispose()
    }

    override fun sendPdf(createDocumentInstructions: CreateDocumentInstructions) {
        mCompositeDisposable += repository.sendPdf(createDocumentInstructions)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // A response body can be read only once, so it is turned into one string that
                    // each XML helper parses separately.
                    val response = it.string()
                    if (ifStatusCodeSuccess(response)) {
                        val note = processNotes(response)
                        // The id saved with the note comes from the request instructions, not from
                        // the parsed reply.
                        val noteId = createDocumentInstructions.noteId
                        addNoteLocal(noteId, Note.convertFromLegacyEntity(note))
                    } else {
                        // The server's message text is used both as the logged detail and as the
                        // text shown to the user.
                        triggerError("ERROR GET /documents.xml", getStatusMessage(response), getStatusMessage(response))
                    }
                }, {
                    // For a thrown error, the log gets the throwable's message, or the saving text
                    // if that message is null, while the user always sees the syncing text.
                    triggerError("ERROR GET /documents.xml", it.message ?: "$LOCAL_DATABASE_ERROR_MESSAGE note(s)", "${API_ERROR_MESSAGE} note(s)")
                })
    }

    /**
     * The view's success callback fires only from the database listener, after the note is stored.
     */
    private fun addNoteLocal(noteId: Long, note: Note) {
        GeoopApplication.dbFactory.handleSingleNoteResponseWithListener(noteId, note, object : DefaultFactory.DatabaseStatusListener {
            override fun onSuccess() {
                view.successSendingPdf()
            }

            override fun onError(e: Exception?) {
                e?.printStackTrace()
                triggerError("ERROR saving /documents.xml", e?.message
                        ?: "$LOCAL_DATABASE_ERROR_MESSAGE note(s)", "$LOCAL_DATABASE_ERROR_MESSAGE note(s)")
            }
        })
    }

    /**
     * Steps through parse events until one named "message" or the end of the document, and returns
     * that element's text. If there is no such element it returns an empty string.
     */
    private fun getStatusMessage(responseString: String): String {
        val parser = Xml.newPullParser()
        val reader = StringReader(responseString)
        parser.setInput(reader)
        while ("message" != parser.name && parser.eventType != XmlPullParser.END_DOCUMENT) {
            parser.next()
        }

        return if (parser.eventType != XmlPullParser.END_DOCUMENT) {
            parser.nextText()
        } else {
            ""
        }
    }

    /**
     * Finds the first "success" element and compares its text with "true", ignoring case. For
     * example, <success>TRUE</success> gives true, while a reply with no success element gives
     * false.
     */
    private fun ifStatusCodeSuccess(responseString: String): Boolean {
        val parser = Xml.newPullParser()
        val reader = StringReader(responseString)
        parser.setInput(reader)
        while ("success" != parser.name && parser.eventType != XmlPullParser.END_DOCUMENT) {
            parser.next()
        }

        // The end-of-document check comes first so that nextText is never called once the input is
        // used up.
        return parser.eventType != XmlPullParser.END_DOCUMENT && parser.nextText().equals("true", true)
    }

    private fun processNotes(responseString: String): com.jalvatra.geoop.api.Note {
        val parser = KXmlParser()

        val reader = StringReader(responseString)
        parser.setInput(reader)

        // The name is checked before each step, so a root element at the very start is still
        // found. The loop also stops at the end of the document.
        while (ROOT != parser.name) {
            parser.next()
            if (parser.eventType == XmlPullParser.END_DOCUMENT)
                break
        }

        return NotesGetter.parse(parser)
    }

    /**
     * Records the detail under the "exception" key of an "ERROR" event with the given title.
     */
    private fun recordNewRelicError(errorTitle: String, message: String?) {
        val map = HashMap<String, String?>()
        map["exception"] = message
        EventLogger.record("ERROR", errorTitle, map)
    }

    /**
     * Shows the message with an empty page string, then logs the separate error detail.
     */
    private fun triggerError(errorTitle: String, errorMessage: String, message: String) {
        view.showMessage("", message)
        recordNewRelicError(errorTitle, errorMessage)
    }
}
