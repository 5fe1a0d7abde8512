/*
 * Checks that the mileage formatter groups digits in thousands with dots, from a single digit up
 * to millions, and leaves empty input alone.
 */
package com.quabero.vector.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringHelperTest {

    @Test
    public void formatMilageGroupsThousandsWithDots() {
        assertEquals("0", StringHelper.formatMilage("0"));
        assertEquals("999", StringHelper.formatMilage("999"));
        assertEquals("12.345", StringHelper.formatMilage("12345"));
        assertEquals("1.234.567", StringHelper.formatMilage("1234567"));
        // Empty input gives empty output instead of failing or returning "0".
        assertEquals("", StringHelper.formatMilage(""));
    }
}
