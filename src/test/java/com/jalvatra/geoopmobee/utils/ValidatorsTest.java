package com.jalvatra.geoopmobee.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvatra.geoopmobee.utils.validator.EmailValidator;
import com.jalvatra.geoopmobee.utils.validator.EmptyValidator;
import com.jalvatra.geoopmobee.utils.validator.StringValidator;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sign-up and client-form field rules. */
@RunWith(RobolectricTestRunner.class)
public class ValidatorsTest {

    private static StringValidator string(Object... keyValues) {
        HashMap<String, Object> options = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) options.put((String) keyValues[i], keyValues[i + 1]);
        return new StringValidator(options);
    }

    @Test
    public void stringValidatorChecksPresenceLengthAndMatch() {
        StringValidator v = string("min", 6, "max", 10);
        assertFalse(v.validate(""));
        assertEquals("Password is required.", v.getErrorMessage("Password"));
        assertFalse(v.validate("abc"));
        assertEquals("Password must not be less than 6 characters", v.getErrorMessage("Password"));
        assertFalse(v.validate("abcdefghijk"));
        assertEquals("Password must not be greater than 10 characters", v.getErrorMessage("Password"));
        assertTrue(v.validate("secret12"));
        StringValidator confirm = string("min", 6, "equalsTo", "secret12");
        assertFalse("the last failing check sets the message", confirm.validate("abc"));
        assertEquals("Confirm does not match Password.", confirm.getErrorMessage("Confirm", "Password"));
        assertTrue(confirm.validate("secret12"));
        assertTrue("a min of zero turns the check off", string("min", 0).validate("a"));
    }

    @Test
    public void emailValidatorNeedsAnAddressAndEscapesTheMessage() {
        EmailValidator v = new EmailValidator();
        assertTrue(v.validate("ann@example.com"));
        assertFalse(v.validate("100%ann"));
        assertEquals("100%ann is not a valid email address.", v.getErrorMessage());
        assertFalse(v.validate(null));
    }

    @Test
    public void emptyValidatorRefusesOnlyEmptyInput() {
        EmptyValidator v = new EmptyValidator();
        assertFalse(v.validate(""));
        assertEquals("this field is required.", v.getErrorMessage());
        assertTrue(v.validate(" "));
    }
}
