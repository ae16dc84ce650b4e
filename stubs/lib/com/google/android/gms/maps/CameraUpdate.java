/* Stand-in for Google Play services' camera move (the maps need Play services, which is not here): the
 * stand-in map draws no tiles, so a move changes nothing that shows. */
package com.google.android.gms.maps;

public final class CameraUpdate {
    CameraUpdate() {
    }
}
