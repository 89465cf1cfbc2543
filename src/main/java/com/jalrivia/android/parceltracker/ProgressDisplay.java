/*
 * Callbacks a tracking query makes on its display: analytics events, progress start and stop,
 * captcha URL updates and results, plus the post code and the shared HTTP client and context it
 * should use.
 */
package com.jalrivia.android.parceltracker;

import org.apache.http.client.HttpClient;
import org.apache.http.protocol.HttpContext;

public interface ProgressDisplay {
    void sendEventToAnalytics(String category, String action, String label, long value );
    void sendExceptionToAnalytics(Exception e, Boolean fatal);
    void setQueryResult(QueryResult queryResult);

    void startProgress();
    void stopProgress(QueryResult queryResult);

    void updateCaptchaURL(String url);
    String getPostCode();

    HttpContext getHttpContext();
    HttpClient getHttpClient();

}
