package com.jalvatra.geoopmobee.ui.views;

/**
 * An entry of a QuickAction pop-up.
 */
public class ActionItem {
}
