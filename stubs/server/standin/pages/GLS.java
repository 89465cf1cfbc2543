/*
 * Stand-in for GLS's open track-and-trace REST service (gls-group.eu/app/service/open/rest):
 * the JSON tuStatus of the parcel in "match", with its history newest first (an event's
 * location is the country, its city the town). An unknown parcel gets an empty tuStatus.
 */
package standin.pages;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class GLS extends Pages {

    @Override
    public String[] hosts() {
        return new String[]{"gls-group.eu"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        Shipment shipment = store.find(exchange.param("match"), "GLS");
        JSONArray tuStatus = new JSONArray();
        if (shipment != null) {
            JSONArray history = new JSONArray();
            for (Shipment.Event event : shipment.events()) {
                history.put(new JSONObject().put("evtDscr", event.operation).put("date", event.date).put("time", event.time)
                        .put("address", new JSONObject().put("countryDescription", event.location).put("city", event.city)));
            }
            JSONArray infos = new JSONArray().put(new JSONObject().put("type", "PRODUCT").put("value", shipment.detail("product")))
                    .put(new JSONObject().put("type", "WEIGHT").put("value", shipment.detail("weight")));
            // A parcel not yet delivered has no signature entry.
            JSONObject signature = shipment.details.containsKey("signatureName") ? new JSONObject().put("value", shipment.detail("signatureName")) : null;
            tuStatus.put(new JSONObject().put("tuNo", shipment.number).put("progressBar", new JSONObject().put("statusText", shipment.status))
                    .putOpt("signature", signature).put("infos", infos).put("history", history));
        }
        exchange.json(new JSONObject().put("tuStatus", tuStatus).toString());
    }
}
