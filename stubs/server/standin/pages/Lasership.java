/*
 * Stand-in for Lasership's JSON tracking feed: GET /track/{number}/json answered with the
 * shipment's Events (newest first), Origin and Destination.
 */
package standin.pages;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class Lasership extends Pages {

    @Override
    public String[] hosts() {
        return new String[]{"www.lasership.com"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        String[] path = exchange.path().split("/");
        Shipment shipment = path.length == 4 && path[3].equals("json") ? store.find(path[2], "Lasership") : null;
        if (shipment == null) {
            exchange.json(new JSONObject().put("Error", true).put("ErrorMessage", "Tracking number not found").toString());
            return;
        }
        JSONArray events = new JSONArray();
        for (Shipment.Event event : shipment.events()) {
            events.put(new JSONObject().put("DateTime", event.date + "T" + event.time).put("EventShortText", event.operation)
                    .put("City", event.location).put("State", event.city));
        }
        exchange.json(new JSONObject().put("OrderNumber", shipment.number).put("ReceivedOn", shipment.detail("receivedOn"))
                .put("EstimatedDeliveryDate", shipment.detail("estimatedDeliveryDate"))
                .put("Origin", new JSONObject().put("City", shipment.detail("originCity")))
                .put("Destination", new JSONObject().put("City", shipment.detail("destinationCity")))
                .put("Events", events).toString());
    }
}
