/*
 * Checks how Timespan splits a millisecond span into fields and totals, and how its pattern
 * formatter prints them. Every check uses one span of 2 days, 3 hours, 4 minutes, 5 seconds and 6
 * ms.
 */
package com.elrivia.customservice.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimespanTest {

    private static final long SPAN = 2 * Timespan.DAY_IN_MILISECOND + 3 * Timespan.HOUR_IN_MILISECOND
            + 4 * Timespan.MINITE_IN_MILISECOND + 5 * 1000 + 6;

    @Test
    public void subIsSymmetricAndSplitsIntoFieldsAndTotals() {
        long start = 1_700_000_000_000L;
        Timespan forward = Timespan.sub(start, start + SPAN);
        // sub takes the absolute difference, so the order of the arguments does not matter.
        Timespan backward = Timespan.sub(start + SPAN, start);
        assertEquals(SPAN, forward.delta);
        assertEquals(SPAN, backward.delta);
        assertEquals(2, forward.day);
        assertEquals(3, forward.hour);
        assertEquals(4, forward.minute);
        assertEquals(5, forward.second);
        assertEquals(6, forward.milliSecond);
        // Totals include the larger units: 2*1440 + 3*60 + 4 = 3064 minutes, and 3064*60 + 5 =
        // 183845 seconds.
        assertEquals(2 * 24 * 60 + 3 * 60 + 4, forward.totalMinite());
        assertEquals((2 * 24 * 60 + 3 * 60 + 4) * 60 + 5, forward.totalSecond());
        assertEquals(SPAN, forward.totalMilliSecond());
    }

    @Test
    public void formatFillsPatternLettersAndPadsRepeatedOnes() {
        Timespan span = new Timespan(SPAN);
        // k and H both give hours. One letter prints the bare value, and a repeated letter pads to
        // its count, so kkk with 3 hours prints 003.
        assertEquals("2天3小时4分钟", Timespan.format("d天k小时m分钟", span).toString());
        assertEquals("02 03:04:05", Timespan.format("dd HH:mm:ss", span).toString());
        // format also accepts the raw millisecond count.
        assertEquals("3:4:5", Timespan.format("k:m:s", SPAN).toString());
        assertEquals("003", Timespan.format("kkk", span).toString());
    }

    @Test
    public void formatKeepsQuotedTextAndTurnsDoubledQuoteIntoQuote() {
        Timespan span = new Timespan(SPAN);
        // Text in single quotes is copied as it stands. Two quotes in a row give one quote, inside
        // or outside quoted text.
        assertEquals("days: 2", Timespan.format("'days': d", span).toString());
        assertEquals("3h04m", Timespan.format("k'h'mm'm'", span).toString());
        assertEquals("it's 2", Timespan.format("'it''s' d", span).toString());
        assertEquals("'2'", Timespan.format("''d''", span).toString());
    }
}
