/*
 * Loads tasks from the server for the rate picker dialog and stores them in the local database.
 * getRates subscribes to the repository on an IO thread and observes on the main thread. It parses
 * the XML body into legacy task entities, converts each one to a Task and hands the list to the
 * database factory. The view gets successGetRates only after the save succeeds; a network or save
 * failure gets failedGetRates plus a message, and the error is also recorded through EventLogger.
 * clear disposes the composite, so any later getRates subscription is disposed as soon as it is
 * added.
 */
package com.jalvatra.geoopmobee.notes.ratepicker

import android.util.Xml
import com.jalvatra.geoop.api.v1.TasksGetter
import com.jalvatra.geoopmobee.api.v2.models.Task
import com.jalvatra.geoopmobee.api.v2.provider.DefaultFactory
import com.jalvatra.geoopmobee.application.GeoopApplication
import com.jalvatra.geoopmobee.utils.logger.EventLogger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import org.kxml2.io.KXmlParser
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException
import java.io.StringReader

class RatePickerDialogPresenter(
        ratePickerViewContract: RatePickerDialogContract.RatePickerViewContract
) : RatePickerDialogContract.RatePickerPresenterContract {

    /**
     * Element name of a single task, which may appear at the top level or inside a "tasks"
     * wrapper.
     */
    private val ROOT = "task"

    /**
     * These messages end in "your" because every caller appends " task(s)".
     */
    private val LOCAL_DATABASE_ERROR_MESSAGE =
            "Please contact customer support. There has been an error in saving your"

    private val API_ERROR_MESSAGE =
            "Please contact customer support. There has been an error in syncing your"

    private val repository: RatePickerDialogRepositoryContract = RatePickerRepositoryContractImpl()
    private val view: RatePickerDialogContract.RatePickerViewContract = ratePickerViewContract
    /**
     * Holds the getRates subscriptions so clear can dispose them together.
     */
    private val mCompositeDisposable = CompositeDisposable()

    override fun getRates() {
        repository.getRates()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ responseBody ->
                    val responseString = responseBody.string()

                    val allTasks: MutableList<Task> = mutableListOf()
                    // Parsing happens in the success consumer, which runs on the main thread
                    // because of observeOn.
                    val allTaskEntities = processTasks(responseString)
                    for (taskEntity in allTaskEntities) {
                        val task = Task.convertFromLegacyEntity(taskEntity)
                        allTasks.add(task)
                    }

                    // The view is not told about success here; that waits for the database
                    // callback in saveTaskResponse.
                    saveTaskResponse(allTasks)
                }, { throwable ->
                    view.failedGetRates()
                    // The user always sees the generic text, while the log gets the throwable's
                    // message, falling back to the same generic text when the message is null.
                    triggerError("ERROR GET /tasks.xml", throwable?.message ?: "${API_ERROR_MESSAGE} task(s)",
                            "${API_ERROR_MESSAGE} task(s)")
                })
                .addTo(mCompositeDisposable)
    }

    /**
     * After dispose the composite stays disposed, so the presenter cannot fetch rates again.
     */
    override fun clear() {
        mCompositeDisposable.clear()
        mCompositeDisposable.dispose()
    }

    override fun start() {

    }

    /**
     * Turns the outcome of the local save into view calls: a failure shows a message and calls
     * failedGetRates, and a success calls successGetRates.
     */
    private fun saveTaskResponse(taskModelList: List<Task>) {
        GeoopApplication.dbFactory.handleTaskResponseWithListener(
                taskModelList,
                object : DefaultFactory.DatabaseStatusListener {
                    override fun onError(e: Exception?) {
                        // Here the message is shown before failedGetRates, while the network path
                        // calls failedGetRates first.
                        triggerError("ERROR saving /tasks.xml", e?.message ?: "${LOCAL_DATABASE_ERROR_MESSAGE} task(s)",
                                "${LOCAL_DATABASE_ERROR_MESSAGE} task(s)")
                        view.failedGetRates()
                    }

                    override fun onSuccess() {
                        view.successGetRates()
                    }
                })
    }

    /**
     * The user-facing message and the logged detail are kept separate, so the log can carry the
     * raw exception text.
     */
    private fun triggerError(errorTitle: String, errorMessage: String,
                             message: String) {
        view.showMessage(message)
        recordNewRelicError(errorTitle, errorMessage)
    }

    /**
     * Records the event under the type "ERROR", with the detail stored under the key "exception".
     */
    private fun recordNewRelicError(errorTitle: String, message: String) {
        val params = HashMap<String, Any>()
        params.put("exception", message)
        EventLogger.record("ERROR", errorTitle, params)
    }

    /**
     * Accepts bare "task" elements at the top level or a "tasks" wrapper around them, and skips
     * any other element whole. For "<tasks><task>…</task><note/></tasks>", it parses the task,
     * skips note, ends the inner loop at "</tasks>", and then stops at END_DOCUMENT with one task.
     */
    private fun processTasks
                (responseStr: String): List<com.jalvatra.geoop.api.Task> {
        val tasks = mutableListOf<com.jalvatra.geoop.api.Task>()
        val parser = KXmlParser()
        parser.setInput(StringReader(responseStr))
        // The outer loop stops at the first top-level END_TAG or at the end of the document.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType == XmlPullParser.END_DOCUMENT)
                break
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            val name = parser.name
            if (name == ROOT) {
                val task = TasksGetter.parse(parser)
                tasks.add(task)
            } else if (name == "tasks") {
                // The inner loop ends on the END_TAG of the wrapper; elements other than "task"
                // inside it are skipped.
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.eventType != XmlPullParser.START_TAG) {
                        continue
                    }
                    if (parser.name == ROOT) {
                        val task = TasksGetter.parse(parser)
                        tasks.add(task)
                    } else {
                        skip(parser)
                    }
                }
            } else {
                skip(parser)
            }
        }
        return tasks
    }

    /**
     * Advances until the parser reaches an element named "message" and returns its text, or
     * returns an empty string if the document ends first.
     */
    @Throws(XmlPullParserException::class, IOException::class)
    private fun getStatusMessage(responseString: String): String {
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(responseString))
        while (parser.name != "message" && parser.eventType != XmlPullParser.END_DOCUMENT) {
            parser.next()
        }
        return if (parser.eventType != XmlPullParser.END_DOCUMENT) {
            parser.nextText()
        } else ""
    }

    /**
     * The parser must sit on a START_TAG; it then reads past the matching END_TAG by tracking
     * depth, so "<a><b/></a>" goes 1, 2, 1, 0.
     */
    @Throws(XmlPullParserException::class, IOException::class)
    private fun skip(parser: XmlPullParser) {
        if (parser.eventType != XmlPullParser.START_TAG) {
            throw IllegalStateException("Check failed.")
        }
        var depth = 1
        while (depth != 0) {
            when (parser.next()) {
                XmlPullParser.END_TAG -> depth--
                XmlPullParser.START_TAG -> depth++
            }
        }
    }
}
