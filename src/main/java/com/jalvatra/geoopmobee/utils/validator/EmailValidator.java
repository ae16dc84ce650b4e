package com.jalvatra.geoopmobee.utils.validator;

import android.text.TextUtils;
import android.util.Patterns;

public class EmailValidator extends AbstractValidator<String> {

    @Override
    public boolean validate(String input) {
        // Null or empty input fails, and String.valueOf then shows null as "null" in the message.
        boolean isValid = !TextUtils.isEmpty(input) && Patterns.EMAIL_ADDRESS.matcher(input).matches();

        if (!isValid) {
            // errorMessage is used as a format string, so '%' in the input is escaped
            errorMessage = String.valueOf(input).replace("%", "%%") + " is not a valid email address.";
        }

        return isValid;
    }
}
