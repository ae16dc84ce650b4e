/* Stand-in for Google Play services' map callback (the maps need Play services, which is not here): the map
 * fragment hands its map to it once the map's view exists. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
