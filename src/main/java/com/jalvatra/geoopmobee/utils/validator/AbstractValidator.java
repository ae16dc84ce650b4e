/*
 * Base for validators. It keeps a per-instance options map and the last error message, which is
 * used as a format string. A message from an earlier failure stays until a later validation
 * overwrites it.
 */
package com.jalvatra.geoopmobee.utils.validator;

import java.util.HashMap;

public abstract class AbstractValidator<T> implements IValidator<T> {

    public String errorMessage;
    public HashMap<String, Object> options = new HashMap<>();

    @Override
    public String getErrorMessage(Object... params) {
        // Returns null until a validation sets errorMessage. Any %s in the message is filled from
        // params.
        return errorMessage != null ? String.format(errorMessage, params) : null;
    }

    public AbstractValidator(HashMap<String, Object> options) {
        this.options = options;
    }

    public AbstractValidator() {
    }
}
