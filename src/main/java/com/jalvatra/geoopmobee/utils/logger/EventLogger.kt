/*
 * Sends custom events, breadcrumbs and timed interactions to New Relic and logs each through
 * Timber. The event and breadcrumb calls catch OutOfMemoryError and log a warning. The id returned
 * by interaction() is what endInteraction() expects.
 */
package com.jalvatra.geoopmobee.utils.logger

import com.newrelic.agent.android.NewRelic
import timber.log.Timber

object EventLogger {

    fun record(eventType: String, eventName: String, attr: Map<String, Any?>? = null) {
        try {
            NewRelic.recordCustomEvent(eventType, eventName, attr)
            Timber.i("Recording events: $eventType-$eventName $attr")
        } catch (e: OutOfMemoryError) {
            Timber.w("NewRelic: Unable to record custom event: ${e.message}")
        }
    }

    fun record(eventType: String, eventName: String) {
        record(eventType, eventName, null)
    }


    fun recordBreadcrumb(name: String, attr: Map<String, Any>? = null) {
        try {
            NewRelic.recordBreadcrumb(name, attr)
            Timber.i("Recording breadcrumb: $name")
        } catch (e: OutOfMemoryError) {
            Timber.w("NewRelic: Unable to record breadcrumb: ${e.message}")
        }
    }

    fun recordBreadcrumb(name: String) {
        recordBreadcrumb(name, null)
    }

    /**
     * Wraps the lifecycle string as a single attribute. For example, recordLifecycle("Home",
     * "onResume") sends breadcrumb Home with {lifecycle=onResume}.
     */
    fun recordLifecycle(name: String, lifecycle: String) =
        recordBreadcrumb(name, mutableMapOf("lifecycle" to lifecycle))

    fun interaction(name: String): String {
        Timber.i("Start of Interaction: $name")
        return NewRelic.startInteraction(name)
    }

    fun endInteraction(interactionId: String) {
        Timber.i("End of Interaction: $interactionId")
        NewRelic.endInteraction(interactionId)
    }

    /**
     * Runs block between starting and ending an interaction named start, passing along the id
     * returned by interaction().
     */
    fun useInteraction(start: String, block: () -> Unit) {
        val interaction = interaction(start)
        block()
        endInteraction(interaction)
    }
}
