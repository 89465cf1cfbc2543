/*
 * Stand-in for DPD UK's tracking service (www.dpd.co.uk/esgServer): a parcel search by delivery
 * reference and post code that issues a parcel code and a search session, then the delivery
 * JSON for that parcel, asked with the session in the "tracking" cookie.
 */
package standin.pages;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class DPD extends Pages {

    private final Map<String, Shipment> sessions = new ConcurrentHashMap<>();

    @Override
    public String[] hosts() {
        return new String[]{"www.dpd.co.uk"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        if (exchange.path().endsWith("/parcel/")) {
            // searchCriteria is "deliveryReference=...&postcode=..." once decoded
            String reference = null;
            String postCode = null;
            for (String pair : String.valueOf(exchange.param("searchCriteria")).split("&")) {
                String value = pair.substring(pair.indexOf('=') + 1);
                reference = pair.startsWith("deliveryReference=") ? value : reference;
                postCode = pair.startsWith("postcode=") ? value : postCode;
            }
            Shipment shipment = store.findWithPostCode(reference, postCode, "DPD");
            if (shipment == null) {
                refuse(exchange, "No parcels found for this reference and postcode");
                return;
            }
            String session = UUID.randomUUID().toString();
            sessions.put(session, shipment);
            exchange.json(new JSONObject().put("success", "true").put("obj", new JSONObject().put("searchSession", session)
                    .put("parcel", new JSONArray().put(new JSONObject().put("parcelCode", shipment.number)))).toString());
            return;
        }
        Shipment shipment = sessions.get(String.valueOf(exchange.cookie("tracking")));
        if (shipment == null || !shipment.number.equals(exchange.param("parcelCode"))) {
            refuse(exchange, "Your tracking session has expired, please search again");
            return;
        }
        JSONArray events = new JSONArray();
        for (Shipment.Event event : shipment.events()) {
            events.put(new JSONObject().put("trackingEventDate", event.date + "T" + event.time).put("trackingEventStatus", event.operation)
                    .put("trackingEventLocation", event.location));
        }
        JSONObject address = new JSONObject().put("organization", shipment.detail("senderName")).put("street", shipment.detail("senderStreet"))
                .put("town", shipment.detail("senderTown"));
        exchange.json(new JSONObject().put("success", "true").put("obj", new JSONObject().put("trackingStatusCurrent", shipment.status)
                .put("trackingEvent", events).put("estimatedDeliveryStartTime", shipment.detail("estimatedDeliveryTime"))
                .put("collectionDetails", new JSONObject().put("address", address))).toString());
    }

    private static void refuse(Exchange exchange, String error) throws Exception {
        exchange.json(new JSONObject().put("success", "false").put("error", error).toString());
    }
}
