/*
 * Record of one tracked parcel: courier id, tracking number, last status and query time, plus
 * user-editable details, normalised once in the constructor.
 */
package com.jalrivia.android.parceltracker;

public class TrackingNumberHistory {

    public final int shippingCompany;
    public final String trackingNumber;
    public final String status;
    public final long queryDateTime;
    private String itemName;
    private String postCode;
    private String destinationCountry;
    public long shipmentDate;
    private boolean active;
    private String signature;

    public TrackingNumberHistory(int shippingCompany, String trackingNumber, String status, long queryDateTime, String itemName, String postCode, String destinationCountry, long shipmentDate, boolean active, String signature) {
        this.shippingCompany = shippingCompany;
        this.trackingNumber = trackingNumber;
        // Null becomes "", then the text is trimmed and every period removed, so " In transit. "
        // is stored as "In transit".
        this.status = (status==null?"":status).trim().replace(".","");
        this.queryDateTime = queryDateTime;
        // Null strings become "", though the setters can still store null later.
        this.itemName = itemName==null?"":itemName;
        this.postCode = postCode==null?"":postCode;
        this.destinationCountry = destinationCountry==null?"":destinationCountry;
        // Negative shipment dates are clamped to 0.
        this.shipmentDate = shipmentDate<0?0:shipmentDate;
        this.active = active;
        // Unlike the other strings, signature is kept as given and may be null.
        this.signature = signature;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemName() {
        return itemName;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public String getDestinationCountry() {
        return destinationCountry;
    }

    public long getShipmentDate() {
        return shipmentDate;
    }

    /**
     * Gives 1 when active and 0 otherwise.
     */
    public int isActiveAsInt() {
        return active?1:0;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getSignature() {
        return signature;
    }

}
