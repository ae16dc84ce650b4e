/*
 * Reads parameters from the app's own resources by name at runtime with getIdentifier in the app
 * package. A returned id of 0 means no such resource, and each getter then falls back: false for
 * booleans, the caller's default for ints, null for strings.
 */
package com.jalvatra.geoopmobee.analytics;

import android.content.Context;

import java.util.Objects;

/**
 * Implementation of {@link ParameterLoader} that uses the {@link Context} resources to return
 * internal parameters.
 *
 */
public class ParameterLoaderImpl implements ParameterLoader {

    private final Context ctx;

    public ParameterLoaderImpl(Context ctx) {
        // A null context fails here with NullPointerException, so every lookup below has a context
        // to use.
        Objects.requireNonNull(ctx, "Context cannot be null");
        this.ctx = ctx;
    }

    private int getResourceIdForType(String name, String type) {
        if (ctx == null)
            return 0;
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }

    @Override
    public boolean getBoolean(String paramName) {
        int id = getResourceIdForType(paramName, "bool");
        if (id == 0)
            return false;
        String value = ctx.getString(id);
        // The bool resource is read as text and compared ignoring case, so only "true" in any case
        // gives true.
        return "true".equalsIgnoreCase(value);
    }

    @Override
    public int getInt(String paramName, int defaultValue) {
        int id = getResourceIdForType(paramName, "integer");
        if (id == 0)
            return defaultValue;

        int value = defaultValue;
        try {
            // Text that does not parse keeps the default; for example "12" gives 12, while "abc"
            // returns defaultValue.
            value = Integer.parseInt(ctx.getString(id));
        } catch (NumberFormatException e) {
            // keep the default value
        }
        return value;
    }

    @Override
    public String getString(String paramName) {
        int id = getResourceIdForType(paramName, "string");
        if (id == 0)
            return null;
        return ctx.getString(id);
    }

}
