/*
 * A validator checks a single input and then describes its failure.
 */
package com.jalvatra.geoopmobee.utils.validator;

public interface IValidator<T> {
    public boolean validate(T input);

    public String getErrorMessage(Object... params);
}
