package com.PrilaTo.davidguettamp3popularsong;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
    @Test
    public void formatsMinutesAndHours() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:01", TimeFormatter.format(61000));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("10:02:03", TimeFormatter.format(36123000));
    }
}
