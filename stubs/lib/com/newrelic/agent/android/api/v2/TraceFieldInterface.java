/* Stand-in for the NewRelic agent's TraceFieldInterface (not served): a marker of classes its rewriter traced. */
package com.newrelic.agent.android.api.v2;

public interface TraceFieldInterface {
}
