/*
 * Stand-in for Hermes' customer search: a GET with the number and post code, answered with one
 * table, a header row and then the events newest first (date, time, operation); an unknown number
 * or a wrong post code gets a page without a table.
 */
package standin.pages;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class Hermes extends Pages {

    @Override
    public String[] hosts() {
        return new String[]{"www.hermes-europe.co.uk"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        Shipment shipment = store.findWithPostCode(exchange.param("trackingNumber"), exchange.param("Postcode"), "Hermes");
        StringBuilder html = new StringBuilder("<html><body>");
        if (shipment == null) {
            html.append("<p>We could not find a parcel with this number and postcode.</p>");
        } else {
            html.append("<table><tr><th>Date</th><th>Time</th><th>Status</th></tr>");
            for (Shipment.Event event : shipment.events()) {
                html.append("<tr><td>").append(escape(event.date)).append("</td><td>").append(escape(event.time)).append("</td><td>")
                        .append(escape(event.operation)).append("</td></tr>");
            }
            html.append("</table>");
        }
        exchange.html(html.append("</body></html>").toString());
    }
}
