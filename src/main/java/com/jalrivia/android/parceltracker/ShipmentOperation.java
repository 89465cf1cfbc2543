/*
 * One event in a shipment's history, holding date, operation and location text plus a map search
 * link built from the location. The constructor also flags rows with no operation and no location
 * as single-column.
 */
package com.jalrivia.android.parceltracker;

import java.net.URLEncoder;

public class ShipmentOperation {

    public String date;
    public String operation;
    public String location;

    public String locationLink = null;

    private boolean singleColumn;

    public ShipmentOperation(String date, String operation, String location) {
        super();
        this.date = date;
        this.operation = operation;
        this.location = location;
        if ( (this.location!=null) && (this.location.length()>1) ) {
            // Built only for locations of two or more characters and URL-encoded, so "New York"
            // becomes "New+York"; setLocation does not rebuild it.
            locationLink = "http://maps.google.com/maps?q="+ URLEncoder.encode(location);
        }

        // Null and empty count alike here; the flag is set once, and the setters that come later
        // leave it unchanged.
        if ( ((this.operation==null) || (this.operation.length()==0)) &&
                ( (this.location==null) || (this.location.length()==0)   )) {
            setSingleColumn(true);
        }

    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setSingleColumn(boolean singleColumn) {
        this.singleColumn = singleColumn;
    }

    public boolean isSingleColumn() {
        return singleColumn;
    }

    public String getLocationLink() {
        return locationLink;
    }
}
