/*
 * Converts a CharSequence to its String form through a single shared instance, for use as an
 * RxJava mapping function.
 */
package com.jalvatra.geoopmobee.forms.ui.select;

import io.reactivex.functions.Function;

public final class CharSequenceToStringFunction implements Function<CharSequence, String> {
    public static final CharSequenceToStringFunction INSTANCE = new CharSequenceToStringFunction();

    @Override
    public final String apply(CharSequence charSequence) {
        // Throws if given null.
        return charSequence.toString();
    }

}
