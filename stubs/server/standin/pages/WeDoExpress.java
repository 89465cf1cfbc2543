/*
 * Stand-in for WeDo Express's JSONP track inquiry: the events, oldest first, and the two product
 * images, wrapped in the callback the request names; the images themselves are placeholders.
 */
package standin.pages;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class WeDoExpress extends Pages {

    @Override
    public String[] hosts() {
        return new String[]{"www.wedoexpress.com"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        if (exchange.path().startsWith("/upload/")) {
            exchange.sendPng();
            return;
        }
        Shipment shipment = store.find(exchange.param("tracknum"), "WeDoExpress");
        JSONObject answer = new JSONObject().put("status", shipment == null ? 0 : 1);
        if (shipment == null) {
            answer.put("data", false);
        } else {
            JSONArray trackInfo = new JSONArray();
            List<Shipment.Event> events = shipment.events();
            Collections.reverse(events);
            for (Shipment.Event event : events) {
                trackInfo.put(new JSONObject().put("trackTime", event.date + " " + event.time).put("postion", event.location).put("event", event.operation));
            }
            String images = "http://www.wedoexpress.com/upload/" + shipment.number;
            answer.put("data", new JSONObject().put("trackInfo", trackInfo)
                    .put("extInfo", new JSONObject().put("file_cz", images + "_cz.png").put("file_fh", images + "_fh.png")));
        }
        exchange.send(200, "application/javascript", exchange.param("callback") + "(" + answer + ")");
    }
}
