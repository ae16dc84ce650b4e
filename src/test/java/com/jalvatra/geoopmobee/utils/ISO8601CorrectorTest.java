/*
 * Tests ISO8601Corrector.fixUp on three timestamps, each with a fresh corrector so that its error
 * flags start clear: one with surplus leading zeros, one with an overlong day that has none to
 * drop, and one without the T separator.
 */
package com.jalvatra.geoopmobee.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The repair of server timestamps that sync parses. */
@RunWith(RobolectricTestRunner.class)
public class ISO8601CorrectorTest {

    @Test
    public void stripsSurplusLeadingZerosFromDayMinuteAndOffset() {
        ISO8601Corrector c = new ISO8601Corrector();
        // The day 007 becomes 07, the minute 005 becomes 05, and the offset +00000 loses one zero;
        // each counts as an error, but a fixed one.
        assertEquals("2014-03-07T10:05:00+0000", c.fixUp("2014-03-007T10:005:00+00000"));
        assertTrue(c.anyErrors());
        assertFalse(c.anyUnfixedErrors());
    }

    @Test
    public void leavesAFieldWithoutLeadingZerosAndReportsItUnfixed() {
        ISO8601Corrector c = new ISO8601Corrector();
        // The day 107 has no leading zero to strip, so the text comes back unchanged and the
        // report names the day.
        assertEquals("2014-03-107T10:05:00+0000", c.fixUp("2014-03-107T10:05:00+0000"));
        assertTrue(c.anyUnfixedErrors());
        assertTrue(c.whatWasFixedWhatWasBroken().startsWith("Found at fault:day "));
    }

    @Test
    public void returnsUnparseableInputUnchanged() {
        ISO8601Corrector c = new ISO8601Corrector();
        assertEquals("2014-03-07 10:05:00", c.fixUp("2014-03-07 10:05:00"));
        // Text without the T counts as an error but not as an unfixed one.
        assertTrue(c.anyErrors());
        assertFalse(c.anyUnfixedErrors());
    }
}
