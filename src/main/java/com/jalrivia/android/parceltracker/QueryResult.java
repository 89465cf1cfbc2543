/*
 * Carries a query's HTML and history; CAPTCHA_REQUIRED is one shared empty instance used as a
 * marker.
 */
package com.jalrivia.android.parceltracker;

public class QueryResult {

    public static final QueryResult CAPTCHA_REQUIRED = new QueryResult();

    public String htmlResult;
    public TrackingNumberHistory trackingNumberHistory;
}
