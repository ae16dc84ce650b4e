/* Stand-in for the NewRelic agent's tracing Trace (not served): the type of the field its rewriter adds. */
package com.newrelic.agent.android.tracing;

public class Trace {
}
