/* Stand-in for the NewRelic agent's MetricCategory (not served): the category the app names. */
package com.newrelic.agent.android.instrumentation;

public enum MetricCategory {
    NETWORK
}
