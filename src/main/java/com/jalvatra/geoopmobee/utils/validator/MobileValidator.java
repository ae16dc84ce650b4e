/*
 * Accepts every input, including null, and never sets errorMessage, so getErrorMessage returns
 * null.
 */
package com.jalvatra.geoopmobee.utils.validator;

import java.util.HashMap;

public class MobileValidator extends AbstractValidator<String> {

    public MobileValidator(HashMap<String, Object> options) {
        super(options);
    }

    public MobileValidator() {
    }


    @Override
    public boolean validate(String input) {
        return true;
    }
}
