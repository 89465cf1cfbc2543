/*
 * Stand-in for 17Post's shipment page (17postservice.com/shipment/): the form post with o_id
 * gets one list item per event, "date operation", oldest first. An unknown number gets the box
 * with a notice and no list.
 */
package standin.pages;

import java.util.List;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class SeventeenPost extends Pages {

    @Override
    public String[] hosts() {
        return new String[]{"17postservice.com"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        Shipment shipment = exchange.path().equals("/shipment/") ? store.find(exchange.param("o_id"), "SeventeenPost") : null;
        StringBuilder html = new StringBuilder("<html><body><div class=\"shipment_box\">");
        if (shipment == null) {
            html.append("<p>No shipment found for this number</p>");
        } else {
            html.append("<h3>").append(escape(shipment.number)).append("</h3><ul>");
            List<Shipment.Event> events = shipment.events();
            for (int i = events.size() - 1; i >= 0; i--) {
                html.append("<li>").append(escape(events.get(i).date + " " + events.get(i).operation)).append("</li>");
            }
            html.append("</ul>");
        }
        exchange.html(html.append("</div></body></html>").toString());
    }
}
