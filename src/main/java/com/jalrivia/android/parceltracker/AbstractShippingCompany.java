/*
 * Holds a courier's settings in protected fields that each subclass fills in its constructor, and
 * answers the ShippingCompany queries it implements from them, leaving track to the subclass. The
 * other methods give fixed defaults: background refresh supported, no captcha, no post code, no
 * extra link and no header image. formatDateTime is a shared helper that turns an ISO date-time
 * into the device's short date and time.
 */
package com.jalrivia.android.parceltracker;

import android.content.res.Resources;

import java.text.DateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

/**
 * Base of the couriers: they set these fields in their constructors, and each ShippingCompany
 * method they leave out answers from the fields.
 */
public abstract class AbstractShippingCompany implements ShippingCompany {

    /**
     * Regular expression the whole number must match; if it is left null, no number ever matches.
     */
    protected String tnPattern;
    protected int id;
    protected String cssFileName;
    protected int companyNameResourceId;
    protected int companyLogoResourceId;
    /**
     * 0 when the courier has no help text.
     */
    protected int helpTextResourceId;
    protected String htmlResponseEncoding;

    @Override
    public TRACKING_NUMBER_MATCH isMatch(String trackingNumber) {
        // String.matches needs the entire number to fit: with "[A-Z]{2}\\d{9}CA", "AB123456789CA"
        // gives EXACT_MATCH but "XAB123456789CA" does not.
        return tnPattern != null && trackingNumber.matches(tnPattern) ? TRACKING_NUMBER_MATCH.EXACT_MATCH : TRACKING_NUMBER_MATCH.DOES_NOT_MATCH;
    }

    @Override
    public boolean isBackgroundRefreshSupported() {
        return true;
    }

    @Override
    public String getCaptchaURL(String trackingNumber, ProgressDisplay activity) {
        return null;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public PostCodeRequirement isPostalCodeRequired() {
        return PostCodeRequirement.NOT_REQUIRED;
    }

    @Override
    public String getHelpText(Resources resources) {
        return helpTextResourceId == 0 ? null : resources.getString(helpTextResourceId);
    }

    @Override
    public int getCompanyLogo(Resources resources) {
        return companyLogoResourceId;
    }

    @Override
    public String getMoreInfoLink(String trackingNumber) {
        return null;
    }

    @Override
    public String getHeaderImageName() {
        return null;
    }

    @Override
    public String getHtmlResponseEncoding() {
        // Couriers that leave the field null get UTF-8.
        return htmlResponseEncoding == null ? "UTF-8" : htmlResponseEncoding;
    }

    @Override
    public String getCSSFileName() {
        return cssFileName;
    }

    @Override
    public String getCompanyName(Resources resources) {
        return resources.getString(companyNameResourceId);
    }

    /**
     * An XML dateTime, with or without an offset ("2016-03-01T10:15:00",
     * "2015-01-01T10:00:00.000+03:00"), in the device's short date and time. Text it cannot read
     * comes back unchanged.
     */
    protected String formatDateTime(String dateTime) {
        try {
            // parseBest tries a zoned result first, so "2015-01-01T10:00:00.000+03:00" keeps its
            // offset, and falls back to a local result for "2016-03-01T10:15:00".
            TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.parseBest(dateTime, ZonedDateTime::from, LocalDateTime::from);
            // A time without an offset is taken to be in the device's own zone.
            ZonedDateTime zoned = parsed instanceof ZonedDateTime ? (ZonedDateTime) parsed : ((LocalDateTime) parsed).atZone(ZoneId.systemDefault());
            return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date.from(zoned.toInstant()));
        } catch (RuntimeException e) {
            return dateTime;
        }
    }
}
