/*
 * Stand-in for FedEx's tracking service (www.fedex.com/trackingCal/track): the form's "data" JSON
 * names the number, and the answer is the JSON package list with the stored FedEx fields (details
 * under their FedEx names) and the scan events, newest first. An unknown number gets a package
 * whose fields are all empty.
 */
package standin.pages;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class Fedex extends Pages {

    private static final String[] FIELDS = {"displayPickupDateTime", "displayShipDateTime", "originTermCity", "originCity", "shipperCntryCD",
            "recipientCity", "destLocationCity", "recipientCntryCD", "subStatus", "displayEstDeliveryDateTime", "specialHandlingServicesList",
            "serviceDesc", "shipperCity", "displayActDeliveryDateTime"};

    @Override
    public String[] hosts() {
        return new String[]{"www.fedex.com"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        String number = new JSONObject(exchange.param("data")).getJSONObject("TrackPackagesRequest").getJSONArray("trackingInfoList")
                .getJSONObject(0).getJSONObject("trackNumberInfo").getString("trackingNumber");
        Shipment shipment = store.find(number, "Fedex");
        JSONObject pack = new JSONObject().put("trackingNbr", number);
        for (String field : FIELDS) {
            pack.put(field, shipment == null ? "" : shipment.detail(field));
        }
        JSONArray scans = new JSONArray();
        if (shipment != null) {
            for (Shipment.Event event : shipment.events()) {
                scans.put(new JSONObject().put("date", event.date).put("time", event.time).put("gmtOffset", shipment.detail("gmtOffset"))
                        .put("status", event.operation).put("scanLocation", event.location));
            }
        }
        String status = shipment == null ? "" : shipment.status;
        pack.put("mainStatus", status).put("keyStatus", status).put("scanEventList", scans);
        exchange.json(new JSONObject().put("TrackPackagesResponse", new JSONObject().put("successful", true)
                .put("packageList", new JSONArray().put(pack))).toString());
    }
}
