package com.melvera.ORV.Util;

import static org.junit.Assert.assertEquals;

import java.text.ParseException;
import java.util.Date;

import org.junit.Test;

public class ISO8601DateParserTest {

    @Test
    public void writesUtcAndReadsItBackAsTheSameMoment() throws ParseException {
        Date date = new Date(1433147400000L); // 2015-06-01 08:30:00 UTC
        assertEquals("2015-06-01T08:30:00Z", ISO8601DateParser.toString(date));
        assertEquals(date, ISO8601DateParser.parse("2015-06-01T08:30:00Z"));
    }

    @Test
    public void readsOffsetsAndFractions() throws ParseException {
        Date utc = ISO8601DateParser.parse("2015-06-01T08:30:00Z");
        assertEquals(utc, ISO8601DateParser.parse("2015-06-01T10:30:00+02:00"));
        assertEquals(utc, ISO8601DateParser.parse("2015-06-01T03:30:00.250-0500"));
    }

    @Test(expected = ParseException.class)
    public void rejectsOtherForms() throws ParseException {
        ISO8601DateParser.parse("01/06/2015 08:30");
    }
}
