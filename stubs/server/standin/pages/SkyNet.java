/*
 * Stand-in for SkyNet's single shipment tracking page: a GET answered with one layout table that
 * holds four inner tables, the fourth being the events newest first (date, time, operation,
 * location); an unknown number gets the layout with a message and no inner tables.
 */
package standin.pages;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class SkyNet extends Pages {

    @Override
    public String[] hosts() {
        return new String[]{"iskynettrack.skynetwwe.info"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        Shipment shipment = store.find(exchange.param("textfield"), "SkyNet");
        StringBuilder html = new StringBuilder("<html><body><table><tr><td>");
        if (shipment == null) {
            html.append("No shipment found for this number.");
        } else {
            html.append("<table><tr><td>Shipment Tracking</td></tr></table>")
                    .append("<table><tr><td>Waybill</td><td>").append(escape(shipment.number)).append("</td></tr></table>")
                    .append("<table><tr><td>Status</td><td>").append(escape(shipment.status)).append("</td></tr></table>")
                    .append("<table><tr><th>Date</th><th>Time</th><th>Status</th><th>Location</th></tr>");
            for (Shipment.Event event : shipment.events()) {
                html.append("<tr><td>").append(escape(event.date)).append("</td><td>").append(escape(event.time)).append("</td><td>")
                        .append(escape(event.operation)).append("</td><td>").append(escape(event.location)).append("</td></tr>");
            }
            html.append("</table>");
        }
        exchange.html(html.append("</td></tr></table></body></html>").toString());
    }
}
