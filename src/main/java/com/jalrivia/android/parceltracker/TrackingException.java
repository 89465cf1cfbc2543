/*
 * Unchecked, so tracking code can throw it without declaring it; the second constructor keeps the
 * underlying cause.
 */
package com.jalrivia.android.parceltracker;

public class TrackingException extends RuntimeException {

    public TrackingException(String detailMessage) {
        super(detailMessage);
    }

    public TrackingException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }


}
