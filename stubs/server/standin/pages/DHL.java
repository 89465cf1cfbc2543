/*
 * Stand-in for DHL Express's shipment tracking JSON (www.dhl.com/shipmentTracking) and DHL
 * Paket's tracking page (nolp.dhl.de/nextt-online-public). A shipment with the detail
 * "network" "paket" is known to Express only by its description (no checkpoints), and its events
 * are on the Paket page (#events, oldest first); any other shipment has its checkpoints in the
 * Express answer. Unknown numbers get no results and a Paket page without events.
 */
package standin.pages;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class DHL extends Pages {

    @Override
    public String[] hosts() {
        return new String[]{"www.dhl.com", "nolp.dhl.de"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        if (exchange.path().equals("/shipmentTracking")) {
            Shipment shipment = store.find(exchange.param("AWB"), "DHL");
            JSONArray results = new JSONArray();
            if (shipment != null) {
                JSONObject result = new JSONObject().put("id", shipment.number).put("description", shipment.status);
                if (!paket(shipment)) {
                    JSONArray checkpoints = new JSONArray();
                    for (Shipment.Event event : shipment.events()) {
                        checkpoints.put(new JSONObject().put("date", event.date).put("time", event.time).put("description", event.operation)
                                .put("location", event.location));
                    }
                    result.put("origin", new JSONObject().put("value", shipment.detail("origin")))
                            .put("destination", new JSONObject().put("value", shipment.detail("destination")))
                            .put("pieces", new JSONObject().put("value", shipment.detail("pieces")).put("label", "Piece"))
                            .put("checkpoints", checkpoints);
                }
                results.put(result);
            }
            exchange.json(new JSONObject().put("results", results).toString());
            return;
        }
        Shipment shipment = store.find(exchange.param("idc"), "DHL");
        StringBuilder html = new StringBuilder("<html><body><div id=\"content\">");
        if (shipment == null || !paket(shipment)) {
            html.append("<p class=\"error\">No data available for this shipment number</p>");
        } else {
            html.append("<table id=\"events\"><thead><tr><th>Date</th><th>Location</th><th>Status</th></tr></thead><tbody>");
            List<Shipment.Event> events = shipment.events();
            for (int i = events.size() - 1; i >= 0; i--) {
                Shipment.Event event = events.get(i);
                html.append("<tr><td>").append(escape(event.date + " " + event.time)).append("</td><td>").append(escape(event.location))
                        .append("</td><td>").append(escape(event.operation(exchange.param("lang")))).append("</td></tr>");
            }
            html.append("</tbody></table>");
        }
        exchange.html(html.append("</div></body></html>").toString());
    }

    private static boolean paket(Shipment shipment) {
        return shipment.detail("network").equals("paket");
    }
}
