/* Stand-in for Google Play services' map marker (the maps need Play services, which is not here): a marker
 * added to the stand-in map, with the id the map gave it. */
package com.google.android.gms.maps.model;

public final class Marker {
    private final String id;
    private final MarkerOptions options;

    public Marker(String id, MarkerOptions options) {
        this.id = id;
        this.options = options;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return options.title;
    }
}
