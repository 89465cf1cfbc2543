/*
 * Stand-in for Aramex's tracking: the results page hands out an AWB id in a hidden field, and the
 * JSON web service answers that id with the shipment's entity and history as JSON text under "d".
 */
package standin.pages;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class Aramex extends Pages {

    /** The HAWBEntity keys, each filled from the shipment detail of the same name. */
    private static final String[] KEYS = {"SentBy", "HAWBDestEntityPhone", "ShipperAddress", "ConsigneeName", "ConsigneeTelephone", "ConsigneeAddress",
            "OriginCity", "OriginCountry", "DestinationCity", "DestinationCountry", "PaymentType", "PaymentOption", "DeliveredDate", "DeliveredTo",
            "ExpectedDeliveryDate", "PickupDate", "ShipmentType", "CommodityDescription"};
    private static final Pattern AWBID = Pattern.compile("'AWBID'\\s*:\\s*'([^']*)'");

    private final Map<String, Shipment> shipmentsByAwbId = new ConcurrentHashMap<>();

    @Override
    public String[] hosts() {
        return new String[]{"www.aramex.com"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        if (exchange.path().equals("/express/track-results-multiple.aspx")) {
            Shipment shipment = store.find(exchange.param("ShipmentNumber"), "Aramex");
            String params = "";
            if (shipment != null) {
                String awbId = UUID.randomUUID().toString();
                shipmentsByAwbId.put(awbId, shipment);
                params = awbId + "|EXP|" + shipment.number;
            }
            exchange.html("<html><body><form><input type=\"hidden\" id=\"ctl00_ctl00_MainContent_InnerMainContent_hdnParams\" value=\""
                    + escape(params) + "\"></form></body></html>");
            return;
        }
        Matcher awbId = AWBID.matcher(exchange.body);
        Shipment shipment = awbId.find() ? shipmentsByAwbId.get(awbId.group(1)) : null;
        JSONObject result = new JSONObject();
        if (shipment != null) {
            JSONObject entity = new JSONObject().put("CurrentStatus", shipment.status);
            for (String key : KEYS) {
                entity.put(key, shipment.detail(key));
            }
            JSONArray history = new JSONArray();
            for (Shipment.Event event : shipment.events()) {
                history.put(new JSONObject().put("ActionDate", event.date + " " + event.time).put("CustomerDescription", event.operation)
                        .put("UpdateLocationFormatted", event.location));
            }
            result.put("HAWBEntity", entity).put("HAWBHistoryEntity", history);
        }
        exchange.json(new JSONObject().put("d", new JSONObject().put("TrackingResult", result).toString()).toString());
    }
}
