/*
 * Stand-in for Correos' shipment locator: a GET answered with table "Table2", two header rows and
 * then the events newest first (date, operation); an unknown number gets a page without it.
 */
package standin.pages;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class Correos extends Pages {

    @Override
    public String[] hosts() {
        return new String[]{"aplicacionesweb.correos.es"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        Shipment shipment = store.find(exchange.param("numero"), "Correos");
        StringBuilder html = new StringBuilder("<html><body>");
        if (shipment == null) {
            html.append("<p>The shipment number was not found.</p>");
        } else {
            html.append("<table id=\"Table2\"><tr><td colspan=\"2\">Shipment ").append(escape(shipment.number)).append("</td></tr>")
                    .append("<tr><th>Date</th><th>Status</th></tr>");
            for (Shipment.Event event : shipment.events()) {
                html.append("<tr><td>").append(escape(event.date + " " + event.time)).append("</td><td>").append(escape(event.operation)).append("</td></tr>");
            }
            html.append("</table>");
        }
        exchange.html(html.append("</body></html>").toString());
    }
}
