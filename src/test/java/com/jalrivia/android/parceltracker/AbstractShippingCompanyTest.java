/*
 * Checks, through RussianPost, two shared behaviours: a tracking number matches only when the
 * whole string fits the courier's pattern, and XML date-times are shown in the device's short
 * date-time format, with any offset turned into device time and other text passed through
 * unchanged.
 */
package com.jalrivia.android.parceltracker;

import static org.junit.Assert.assertEquals;

import com.jalrivia.android.parceltracker.company.RussianPost;

import java.text.DateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AbstractShippingCompanyTest {

    private final RussianPost company = new RussianPost();

    @Test
    public void matchesTheWholeNumberAgainstItsPattern() {
        assertEquals(ShippingCompany.TRACKING_NUMBER_MATCH.EXACT_MATCH, company.isMatch("RA123456789RU"));
        // One extra character after a valid number turns an exact match into no match, so the
        // pattern must cover the whole string and not just a prefix.
        assertEquals(ShippingCompany.TRACKING_NUMBER_MATCH.DOES_NOT_MATCH, company.isMatch("RA123456789RUX"));
    }

    @Test
    public void formatsXmlDateTimesInTheDevicesShortFormat() {
        DateFormat shortFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        // Calendar months count from zero, so 2 here is March, the same instant as
        // 2016-03-01T10:15:00 read with no offset.
        Date local = new GregorianCalendar(2016, 2, 1, 10, 15).getTime();
        assertEquals(shortFormat.format(local), company.formatDateTime("2016-03-01T10:15:00"));
        // An offset is turned into the device's time.
        GregorianCalendar moscow = new GregorianCalendar(TimeZone.getTimeZone("GMT+03:00"));
        moscow.set(2015, 0, 1, 10, 0, 0);
        moscow.set(GregorianCalendar.MILLISECOND, 0);
        assertEquals(shortFormat.format(moscow.getTime()), company.formatDateTime("2015-01-01T10:00:00.000+03:00"));
        assertEquals("01.03.2016", company.formatDateTime("01.03.2016"));
    }
}
