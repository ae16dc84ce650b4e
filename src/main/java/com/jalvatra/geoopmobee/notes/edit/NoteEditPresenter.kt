/*
 * Saves a note locally, then pushes each pending note to the server and updates the local store
 * from the reply. updateNote writes the change first. On success, sendOfflineNotesToRemote queries
 * notes waiting to be added, edited or deleted and hands each one to sendNote, which posts it on
 * an IO thread and handles the reply on the main thread. A reply whose success element is true
 * goes through handleNoteResult or handleNoteDelete into updateNoteToLocal, and then refreshNotes
 * reloads the job's notes. A false reply marks the note as failed instead. All subscriptions share
 * mCompositeDisposable, which clear disposes.
 */
package com.jalvatra.geoopmobee.notes.edit

import android.util.Xml
import com.jalvatra.geoop.api.v1.NotesGetter
import com.jalvatra.geoopmobee.api.v2.models.Note
import com.jalvatra.geoopmobee.api.v2.provider.DefaultFactory
import com.jalvatra.geoopmobee.api.v2.provider.IObservableDao
import com.jalvatra.geoopmobee.api.v2.service.ServiceManager
import com.jalvatra.geoopmobee.api.v2.service.notes.CreateModifyNoteRemoteCommand
import com.jalvatra.geoopmobee.application.GeoopApplication
import com.jalvatra.geoopmobee.jobs.details.JobDetailsRepositoryContract
import com.jalvatra.geoopmobee.jobs.details.JobDetailsRepositoryContractImpl
import com.jalvatra.geoopmobee.utils.Utils
import com.jalvatra.geoopmobee.utils.logger.EventLogger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import org.kxml2.io.KXmlParser
import org.xmlpull.v1.XmlPullParser
import com.jalvatra.geoop.api.Note as SDNote

class NoteEditPresenter(notedEditViewContract: NoteEditContract.NoteEditViewContract) : NoteEditContract
.NoteEditPresenterContract {
    // Element name that marks each note in XML replies; processNoteList and processNotes hand the
    // parser to NotesGetter.parse when they reach it.
    private val ROOT = "note"
    // User-facing prefix that ends mid-sentence, so callers append a noun:
    // "$LOCAL_DATABASE_ERROR_MESSAGE note(s)" reads "...saving your note(s)".
    internal val LOCAL_DATABASE_ERROR_MESSAGE =
            "Please contact customer support. There has been an error in saving your"
    // Used only in sendNote's network-error fallback, where " update notes to remote" completes
    // it.
    private val API_ERROR_MESSAGE =
            "Please contact customer support. There has been an error in syncing your"

    private val repository: NoteEditRepositoryContract = NoteEditRepositoryContractImpl()
    private val jobDetailsRepository: JobDetailsRepositoryContract = JobDetailsRepositoryContractImpl()
    internal val view: NoteEditContract.NoteEditViewContract = notedEditViewContract
    // Holds the subscriptions from sendNote and refreshNotes so clear can cancel them together.
    private val mCompositeDisposable = CompositeDisposable()

    override fun start() {

    }


    // Returns notes whose sync_status is 2, 5 or 6, which are the statuses sendNote maps to
    // addnote, editnote and delnote; the conditions are joined with or, so a note matching any one
    // of them is returned.
    private fun getItemsFromDao(dao: IObservableDao<Note>): MutableList<Note>? {
        val builder = dao.queryBuilder()
        val queryWhere = builder.where()

        queryWhere.eq("sync_status", 2)
        queryWhere.or()
        queryWhere.eq("sync_status", 5)
        queryWhere.or()
        queryWhere.eq("sync_status", 6)

        return queryWhere.query()
    }

    // Called from sendNote only for status 6, so handleNoteResult gets a null response and mode 6
    // and stores the original note unchanged.
    private fun handleNoteDelete(note: Note, syncStatus: Int, onComplete: () -> Unit) {
        if (syncStatus == 1) {
            note.synchStatus = 6
        }

        handleNoteResult(null, note, syncStatus, onComplete)
    }

    // Builds the list to store after a successful reply: mode 6 keeps origNote, and other modes
    // convert the note parsed from the response. A result whose id is 0 is stored as origNote
    // instead.
    private fun handleNoteResult(response: String?, origNote: Note, mode: Int, onComplete: () -> Unit) {
        val note = if (response != null) processNotes(response) else null
        val updatedNote: Note = when (mode) {

            6 -> origNote

            else -> Note.convertFromLegacyEntity(note)
        }
        val noteList = ArrayList<Note>(1)

        if (updatedNote.id == 0L) {
            noteList.add(origNote)
        } else {
            val media = updatedNote.media
            // When the reply carries an empty media string and the local file type is an image
            // extension, fileType and media are copied from origNote, so the stored note keeps the
            // local values.
            if (media != null && media == "") {
                if (Utils.isExtensionAnImage(origNote.fileType)) {
                    updatedNote.fileType = origNote.fileType
                    updatedNote.media = origNote.media
                }
            }

            noteList.add(updatedNote)
        }


        updateNoteToLocal(noteList, origNote, onComplete)
    }

    // After a reply without success, an add (2) becomes status 8 and an edit (5) becomes 9, and
    // the note is stored again. For any other mode the list stays empty, yet updateNoteToLocal
    // still runs so onComplete fires.
    private fun handleNoteResultError(origNote: Note, mode: Int, onComplete: () -> Unit) {
        val noteList = ArrayList<Note>(1)
        val updatedNote: Note? = when (mode) {
            2 -> {
                origNote.synchStatus = 8
                origNote
            }
            5 -> {
                origNote.synchStatus = 9
                origNote
            }

            else -> null
        }
        updatedNote?.let {
            noteList.add(it)
        }
        updateNoteToLocal(noteList, origNote, onComplete)
    }

    // Walks the pull parser until an element named success appears and reads its text, so
    // <success>TRUE</success> gives true. A reply with no such element gives false once
    // END_DOCUMENT is reached.
    private fun ifStatusCodeSuccess(responseString: String): Boolean {
        val parser = Xml.newPullParser()
        parser.setInput(responseString.reader())

        while ("success" != parser.name) {
            if (parser.eventType == XmlPullParser.END_DOCUMENT) {
                return false
            }
            parser.next()
        }
        val nextText = parser.nextText()
        return nextText.equals("true", true)
    }

    // Collects every note element in the reply and converts each one from the legacy type; the
    // loop stops at END_DOCUMENT, so a reply without note elements gives an empty list.
    private fun processNoteList(response: String): List<Note> {
        val notes: MutableList<Note> = mutableListOf()

        val parser = KXmlParser()
        parser.setInput(response.reader())
        var isListUnfinished = true
        do {
            if ((ROOT == parser.name)) {
                val parse = NotesGetter.parse(parser)
                val note = Note.convertFromLegacyEntity(parse)
                notes.add(note)
                parser.next()
            } else if (parser.eventType == XmlPullParser.END_DOCUMENT) {
                isListUnfinished = false
            } else {
                parser.next()
            }
        } while (isListUnfinished)
        return notes
    }

    // Works like processNoteList but stops at the first note element, and returns null if the
    // document ends before one is found.
    private fun processNotes(responseString: String): SDNote? {
        val parser = KXmlParser()
        parser.setInput(responseString.reader())

        var isListUnfinished = true
        var parse: SDNote? = null
        do {
            if ((ROOT == parser.name)) {
                parse = NotesGetter.parse(parser)
                isListUnfinished = false
            } else if (parser.eventType == XmlPullParser.END_DOCUMENT) {
                isListUnfinished = false
            } else {
                parser.next()
            }
        } while (isListUnfinished)
        return parse
    }

    // Records an ERROR-level event with the text stored under the "exception" key.
    private fun recordNewRelicError(errorTitle: String, message: String) {
        val params = HashMap<String, String>()
        params["exception"] = message
        EventLogger.record("ERROR", errorTitle, params)
    }

    // Posts one note to the endpoint chosen by its sync status and routes the reply; isFinish is
    // only passed through to the view callbacks.
    private fun sendNote(note: Note, isFinish: Boolean) {
        // A literal "+" is sent as %2B so form encoding does not read it as a space. Only the copy
        // sent to the server carries the escaped text.
        val description = note.description
        note.description = description?.replace("+", "%2B")
        val n = Note.convertToLegacyEntity(note)
        note.description = description
        // Status 2 posts to addnote and 5 to editnote; any other status goes to delnote and also
        // flags the local note as deleted.
        val url = when (note.synchStatus) {
            2 -> "addnote"
            5 -> "editnote"
            else -> {
                note.isDelete = true
                "delnote"
            }
        }
        val disposable = repository.sendNote(n, url, note.synchStatus)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { ServiceManager.unsetInTransit(note) }
                .subscribe({ response ->
                    run {
                        val responseString = response.string()
                        val statusCodeSuccess = ifStatusCodeSuccess(responseString)
                        // A successful delete or save reloads the job's notes once the local write
                        // finishes; a reply without success skips the reload and reports to the
                        // view directly.
                        if (statusCodeSuccess) {
                            if (note.synchStatus == 6) {
                                handleNoteDelete(note, note.synchStatus, { refreshNotes(note.job, isFinish) })
                            } else {
                                handleNoteResult(responseString, note, note.synchStatus, { refreshNotes(note.job, isFinish) })
                            }
                        } else {
                            handleNoteResultError(note, note.synchStatus, { view.successSaveNotes(isFinish) })
                        }
                    }
                }, { e ->
                    run {
                        e.printStackTrace()
                        // Network errors still report completion to the view, then log the
                        // exception message or a fixed fallback text.
                        view.successSaveNotes(isFinish)
                        e.message?.let {
                            recordNewRelicError("ERROR POST /postapi.php", it)
                        } ?: kotlin.run {
                            recordNewRelicError("ERROR POST /postapi.php", "$API_ERROR_MESSAGE update notes to remote")
                        }
                    }
                })
        disposable.addTo(mCompositeDisposable)
    }

    // Sends every pending note; if the query finds none, no request is made and the view gets no
    // callback.
    private fun sendOfflineNotesToRemote(isFinish: Boolean) {
        val notesRepository = GeoopApplication.dbFactory.notesRepository
        var items = getItemsFromDao(notesRepository)?.toMutableList()
        // The loop walks the list read first, and reassigning items only changes what the second
        // loop sends. Each note whose job lacks a server id adds a 15 s wait, so three such notes
        // delay sending by 45 s.
        items?.forEach {
            // The job has no server id yet: wait, then reload the pending notes
            if (!Utils.isIDServerID_Millis(it.job)) {
                Thread.sleep(15000)
                items = getItemsFromDao(notesRepository)?.toMutableList()
            }
        }

        items?.forEach {
            // checkVisitJobOnSend runs before the status check, so the check below sees the status
            // as it stands after that call.
            CreateModifyNoteRemoteCommand.checkVisitJobOnSend(it)
            ServiceManager.setInTransit(it)
            // A note at status 10 is not sent, and its in-transit mark is cleared at once because
            // no doFinally will run for it.
            if (it.synchStatus != 10) {
                sendNote(it, isFinish)
            } else {
                ServiceManager.unsetInTransit(it)
            }
        }
    }

    // Shows the short message to the user and logs the detailed one.
    internal fun triggerError(errorTitle: String, errorMessage: String, message: String) {
        view.showMessage(message)
        recordNewRelicError(errorTitle, errorMessage)
    }

    // Writes the list for the note's job. onComplete runs after either outcome, so the reload in
    // sendNote's success path happens even when this local write fails.
    private fun updateNoteToLocal(noteList: ArrayList<Note>, note: Note,
                                  onComplete: () -> Unit) {
        GeoopApplication.dbFactory.handleNoteResponseWithListener(noteList, note, note.job, false, object : DefaultFactory.DatabaseStatusListener {
            override fun onError(e: java.lang.Exception?) {
                triggerError("ERROR saving notes", e?.message
                        ?: "$LOCAL_DATABASE_ERROR_MESSAGE note(s)",
                        "$LOCAL_DATABASE_ERROR_MESSAGE note(s)")
                onComplete()
            }

            override fun onSuccess() {
                onComplete()
            }
        })
    }

    // A disposed CompositeDisposable disposes anything added to it later, so the presenter cannot
    // start new requests once cleared.
    override fun clear() {
        mCompositeDisposable.clear()
        mCompositeDisposable.dispose()
    }

    // Fetches the job's notes, parses them and stores them with the flag set to true, where
    // updateNoteToLocal passes false. successSaveNotes is called after a stored list or a network
    // error, but not when the database write fails.
    override fun refreshNotes(jobId: Long, isFinish: Boolean) {
        val disposable = jobDetailsRepository.getNotesOfJobById(jobId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    run {
                        val responseString = response.string()
                        val notes = processNoteList(responseString)
                        GeoopApplication.dbFactory.handleNoteResponseWithListener(
                                notes, null, jobId, true, object : DefaultFactory.DatabaseStatusListener {
                            override fun onError(e: java.lang.Exception?) {
                                triggerError("ERROR saving notes", e?.message
                                        ?: "$LOCAL_DATABASE_ERROR_MESSAGE note(s)",
                                        "$LOCAL_DATABASE_ERROR_MESSAGE note(s)")
                            }

                            override fun onSuccess() {
                                view.successSaveNotes(isFinish)
                            }
                        })
                    }
                }, { e ->
                    run {
                        e.printStackTrace()
                        view.successSaveNotes(isFinish)
                    }
                })
        disposable.addTo(mCompositeDisposable)
    }

    // Entry point that writes the note with the given mode; only after that write succeeds does it
    // push every pending note, not just this one.
    override fun updateNote(note: Note, mode: Int, isFinish: Boolean) {
        GeoopApplication.dbFactory.handleUpdateNoteWithListener(note, mode, object : DefaultFactory.DatabaseStatusListener {
            override fun onError(e: java.lang.Exception?) {
                triggerError("ERROR saving /tasks.xml", e?.message
                        ?: "$LOCAL_DATABASE_ERROR_MESSAGE task(s)",
                        "$LOCAL_DATABASE_ERROR_MESSAGE task(s)")
            }

            override fun onSuccess() {
                sendOfflineNotesToRemote(isFinish)
            }
        })
    }
}
