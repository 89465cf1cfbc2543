/*
 * Stand-in for PTS' fast track form: a POST answered with a width=500 table, four header rows (the
 * second naming the arrival branch) and then the events oldest first (date, time, operation,
 * empty more info); an unknown number gets a page without that table.
 */
package standin.pages;

import java.util.Collections;
import java.util.List;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class PTS extends Pages {

    @Override
    public String[] hosts() {
        return new String[]{"www.pts.net"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        Shipment shipment = store.find(exchange.param("txtFastTrack"), "PTS");
        StringBuilder html = new StringBuilder("<html><body>");
        if (shipment == null) {
            html.append("<p>Tracking number not found.</p>");
        } else {
            html.append("<table width=\"500\"><tr><td colspan=\"4\">PTS shipment tracking</td></tr>")
                    .append("<tr><td colspan=\"4\">").append(escape(shipment.detail("arrivalBranch"))).append("</td></tr>")
                    .append("<tr><td colspan=\"4\">Shipment ").append(escape(shipment.number)).append("</td></tr>")
                    .append("<tr><th>Date</th><th>Time</th><th>Status</th><th>Info</th></tr>");
            List<Shipment.Event> events = shipment.events();
            Collections.reverse(events);
            for (Shipment.Event event : events) {
                html.append("<tr><td>").append(escape(event.date)).append("</td><td>").append(escape(event.time)).append("</td><td>")
                        .append(escape(event.operation)).append("</td><td></td></tr>");
            }
            html.append("</table>");
        }
        exchange.html(html.append("</body></html>").toString());
    }
}
