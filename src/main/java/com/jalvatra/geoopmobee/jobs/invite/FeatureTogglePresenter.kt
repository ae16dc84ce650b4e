/*
 * Decides whether to show the invite-users dialog. start checks a stored do-not-show-again flag,
 * fetches feature toggles from the repository and asks the view for the dialog when the
 * INVITE_TO_NEW_APP toggle is enabled. Either user choice sets that flag, so later starts skip the
 * request. Failures show a short message on the view and are logged, and clear disposes pending
 * requests.
 */
package com.jalvatra.geoopmobee.jobs.invite

import com.jalvatra.geoopmobee.preferences.Preferences
import com.jalvatra.geoopmobee.utils.logger.EventLogger
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

class FeatureTogglePresenter(featureToggleViewContract: FeatureToggleContract.FeatureToggleViewContract) :
    FeatureToggleContract.FeatureTogglePresenterContract {

    private val LOCAL_DATABASE_ERROR_MESSAGE =
        "Please contact customer support. There has been an error in saving your"
    private val API_ERROR_MESSAGE =
        "Please contact customer support. There has been an error in syncing your"

    private val repository: InviteUserRepositoryContract =
        InviteUserRepositoryContractImpl()
    private val mCompositeDisposable: CompositeDisposable = CompositeDisposable()
    private val view: FeatureToggleContract.FeatureToggleViewContract =
        featureToggleViewContract

    /**
     * Logs an ERROR event whose only option, under the key "exception", carries the detailed
     * message.
     */
    private fun recordNewRelicError(errorTitle: String, message: String) {
        val options = HashMap<String, String>()
        options["exception"] = message
        EventLogger.record("ERROR", errorTitle, options)
    }

    /**
     * The view gets the short user-facing text while the log gets the longer detail, so the stack
     * trace stays out of the screen message.
     */
    private fun triggerError(errorTitle: String, errorMessage: String, message: String) {
        view.showMessage(message)
        recordNewRelicError(errorTitle, errorMessage)
    }

    /**
     * Disposing after clearing means any subscription that start adds later is disposed at once,
     * so call start before clear and not again after it.
     */
    override fun clear() {
        mCompositeDisposable.clear()
        mCompositeDisposable.dispose()
    }

    override fun onDoNotShowAgainChecked() {
        Preferences.setIsDoNotShowAgainInvite(true)
    }

    /**
     * Trying the feature also sets the flag, so either choice stops later starts from fetching
     * toggles.
     */
    override fun onTryNowClicked() {
        Preferences.setIsDoNotShowAgainInvite(true)
    }

    override fun start() {
        if (!Preferences.isDoNotShowAgainInvite()) {
            repository.getFeatureToggles()
                .subscribe({ response ->
                    val toggle = response.items.find { it.featureCode == "INVITE_TO_NEW_APP" }
                    // A missing toggle gives null, which the elvis turns into false, so no dialog
                    // appears; only a matching toggle with enabled true shows it.
                    if (toggle?.enabled ?: false) {
                        view.showInviteUsersDialog()
                    }
                }, { throwable ->
                    throwable.printStackTrace()
                    // The screen gets the error prefix plus " feature(s)", while the log gets the
                    // same prefix plus the full stack trace.
                    triggerError(
                        "ERROR GET /feature_toggles",
                        "$API_ERROR_MESSAGE ${throwable.stackTraceToString()}",
                        "$API_ERROR_MESSAGE feature(s)"
                    )
                })
                .addTo(mCompositeDisposable)
        }
    }
}
