/*
 * Stand-in for Canada Post's JSON package detail: GET .../package/{number}/detail answered with
 * the status, expected delivery date and events newest first; an unknown number gets no events.
 */
package standin.pages;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class CanadianPost extends Pages {

    private static final String PREFIX = "/track-reperage/rs/track/json/package/";

    @Override
    public String[] hosts() {
        return new String[]{"www.canadapost-postescanada.ca"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        String path = exchange.path();
        Shipment shipment = path.startsWith(PREFIX) && path.endsWith("/detail")
                ? store.find(path.substring(PREFIX.length(), path.length() - "/detail".length()), "CanadianPost") : null;
        JSONArray events = new JSONArray();
        JSONObject detail = new JSONObject().put("events", events);
        if (shipment != null) {
            detail.put("status", shipment.status).put("expectedDeliveryDate", shipment.detail("expectedDeliveryDate"));
            for (Shipment.Event event : shipment.events()) {
                events.put(new JSONObject().put("date", event.date).put("time", event.time).put("description", event.operation)
                        .put("site", event.city).put("province", event.location));
            }
        }
        exchange.json(detail.toString());
    }
}
