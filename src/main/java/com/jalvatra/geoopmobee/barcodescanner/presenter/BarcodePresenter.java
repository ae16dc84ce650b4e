/*
 * Declares a class that has no members.
 */
package com.jalvatra.geoopmobee.barcodescanner.presenter;

public class BarcodePresenter {
}
