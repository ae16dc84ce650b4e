/*
 * Checks for a required value, then the "min", "max" and "equalsTo" options in that order. Every
 * rule is checked, and a later failure overwrites the message, so the message reflects the last
 * rule that failed. The messages hold %s placeholders that getErrorMessage fills from its params.
 * The equalsTo message needs two params.
 */
package com.jalvatra.geoopmobee.utils.validator;

import android.text.TextUtils;

import java.util.HashMap;

/*
must not be empty
min characters
max characters
equals another value (equalsTo)
 */

public class StringValidator extends AbstractValidator<String> {


    public StringValidator(HashMap<String, Object> options) {
        super(options);
    }

    public StringValidator() {
    }

    @Override
    public boolean validate(String input) {
        boolean isValid = true;
        // Empty or null input skips all of the option checks.
        if (TextUtils.isEmpty(input)) {
            isValid = false;
            errorMessage = "%s is required.";
        } else {
            if (options.containsKey("min")) {
                // The value must be an Integer. Another type throws ClassCastException, and null
                // throws on unboxing.
                int min = (Integer) options.get("min");
                // A min of zero or less disables the check. With min 3 and input "ab",
                // getErrorMessage("Name") gives "Name must not be less than 3 characters".
                if (min > 0 && input.length() < min) {
                    isValid = false;
                    errorMessage = "%s must not be less than " + min + " characters";
                }
            }

            if (options.containsKey("max")) {
                int max = (Integer) options.get("max");
                if (max > 0 && input.length() > max) {
                    isValid = false;
                    errorMessage = "%s must not be greater than " + max + " characters";
                }
            }

            if (options.containsKey("equalsTo")) {
                String equalsTo = (String) options.get("equalsTo");
                // A null equalsTo value makes contentEquals throw.
                if (!input.contentEquals(equalsTo)) {
                    isValid = false;
                    errorMessage = "%s does not match %s.";
                }
            }

        }
        return isValid;
    }
}
