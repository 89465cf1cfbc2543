/*
 * Stand-in for PostNord's shipment JSON service, which PostNordLogistics and SwedenPost both
 * call: one shipment with one item whose events are listed oldest first.
 */
package standin.pages;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class PostNordLogistics extends Pages {

    @Override
    public String[] hosts() {
        return new String[]{"logistics.postennorden.com"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        Shipment shipment = store.find(exchange.param("id"), "PostNordLogistics", "SwedenPost");
        JSONArray shipments = new JSONArray();
        if (shipment != null) {
            JSONArray events = new JSONArray();
            List<Shipment.Event> newestFirst = shipment.events();
            for (int i = newestFirst.size() - 1; i >= 0; i--) {
                Shipment.Event event = newestFirst.get(i);
                events.put(new JSONObject().put("eventTime", event.date + "T" + event.time).put("eventDescription", event.operation)
                        .put("location", new JSONObject().put("displayName", event.location)));
            }
            JSONObject item = new JSONObject().put("itemId", shipment.number).put("events", events);
            shipments.put(new JSONObject().put("shipmentId", shipment.number).put("items", new JSONArray().put(item)));
        }
        exchange.json(new JSONObject().put("TrackingInformationResponse", new JSONObject().put("shipments", shipments)).toString());
    }
}
