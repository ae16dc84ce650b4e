package com.jalvatra.geoopmobee.notes.edit

import com.jalvatra.geoopmobee.api.v2.models.Note

/**
 * Interface that defines requirements for Presenter and View(Activity, Fragment etc.)
 */
interface NoteEditContract {

    /**
     * Requirements for View
     */
    interface NoteEditViewContract {
        fun successSaveNotes(isFinish: Boolean)
        fun failedSaveNotes()
        fun showMessage(message: String?)
    }

    interface NoteEditPresenterContract {
        fun start()
        fun clear()
        fun updateNote(note: Note, mode: Int, isFinish: Boolean)
        /**
         * Notes are reloaded per job, and isFinish is passed through alongside the job id.
         */
        fun refreshNotes(jobId: Long, isFinish: Boolean)
    }
}
