/*
 * Contract for one courier: it classifies a tracking number, runs the tracking request with a
 * shared HTTP client and context while reporting through a ProgressDisplay, and supplies display
 * details such as name, logo, help text, response encoding and stylesheet.
 */
package com.jalrivia.android.parceltracker;

import android.content.res.Resources;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.protocol.HttpContext;

public interface ShippingCompany {
    /**
     * The repository lists a company for a number only on EXACT_MATCH; PREFIX_MATCH is not enough
     * there.
     */
    TRACKING_NUMBER_MATCH isMatch(String trackingNumber);
    boolean isBackgroundRefreshSupported();

    HttpResponse track(String trackingNumber, String postCode, HttpClient httpClient,
                       HttpContext httpContext, ProgressDisplay activity);

    String getCaptchaURL(String trackingNumber, ProgressDisplay activity);
    int getId();

    enum PostCodeRequirement{
        REQUIRED,
        OPTIONAL,
        NOT_REQUIRED;
    }

    PostCodeRequirement isPostalCodeRequired();
    String getHelpText(Resources resources);
    int getCompanyLogo(Resources resources);
    String getMoreInfoLink(String trackingNumber);
    String getHeaderImageName();
    String getHtmlResponseEncoding();
    String getCSSFileName();
    String getCompanyName(Resources resources);

    enum TRACKING_NUMBER_MATCH {
        PREFIX_MATCH, EXACT_MATCH, DOES_NOT_MATCH
    }

}
