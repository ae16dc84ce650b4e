/*
 * Declares no members, so it behaves exactly like BaseActivity.
 */
package com.jalvatra.geoopmobee.analytics;

public class BaseSinglePaneActivity extends BaseActivity {

}
