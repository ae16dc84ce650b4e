/* Stand-in for the NewRelic agent's @Trace (not served); it marks methods and does nothing. */
package com.newrelic.agent.android.instrumentation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Trace {
    String metricName() default "";

    MetricCategory category();
}
