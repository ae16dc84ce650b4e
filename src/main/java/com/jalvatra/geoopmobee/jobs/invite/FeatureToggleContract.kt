/*
 * Pairs a presenter, driven by the screen's events, with a view that shows messages or the invite
 * dialog.
 */
package com.jalvatra.geoopmobee.jobs.invite

interface FeatureToggleContract {
    interface FeatureTogglePresenterContract {
        fun onDoNotShowAgainChecked()

        fun onTryNowClicked()

        fun clear()

        fun start()
    }

    interface FeatureToggleViewContract {
        fun showMessage(message: String?)
        fun showInviteUsersDialog()
    }
}
