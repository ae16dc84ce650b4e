/*
 * Supplies the feature toggle list as one asynchronous result or error.
 */
package com.jalvatra.geoopmobee.jobs.invite

import io.reactivex.Single

interface InviteUserRepositoryContract {
    fun getFeatureToggles() : Single<FeatureToggleResponse>
}
