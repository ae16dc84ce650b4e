/*
 * Declares an interface that has no members.
 */
package com.jalvatra.geoopmobee.barcodescanner.presenter;

public interface BarcodeContract {
}
