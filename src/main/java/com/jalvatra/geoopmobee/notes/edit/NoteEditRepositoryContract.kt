/*
 * Declares the call that posts a legacy note to a named endpoint.
 */
package com.jalvatra.geoopmobee.notes.edit

import com.jalvatra.geoop.api.Note
import io.reactivex.Single
import okhttp3.ResponseBody

interface NoteEditRepositoryContract {
    fun sendNote(note: Note, mode: String, syncStatus: Int): Single<ResponseBody>
}
