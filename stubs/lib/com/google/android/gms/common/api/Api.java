/* Stand-in for Google Play services' Api token (Play services is not here): names an API a client asks for. */
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
