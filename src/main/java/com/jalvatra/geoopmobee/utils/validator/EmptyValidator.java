/*
 * Fails on null or empty input and sets a fixed message. Whitespace-only input passes.
 */
package com.jalvatra.geoopmobee.utils.validator;

import android.text.TextUtils;

public class EmptyValidator extends AbstractValidator<String> {
    @Override
    public boolean validate(String input) {
        boolean isValid = !TextUtils.isEmpty(input);

        if (!isValid) {
            errorMessage = "this field is required.";
        }

        return isValid;
    }
}
