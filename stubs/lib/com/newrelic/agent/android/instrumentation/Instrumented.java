/* Stand-in for the NewRelic agent's @Instrumented marker (not served); it marks classes and does nothing. */
package com.newrelic.agent.android.instrumentation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Instrumented {
}
