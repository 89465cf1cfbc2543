/*
 * Stand-in for CNZ Express's track.php: a form POST answered with a tracking-history table,
 * newest event first, under a header row of th cells.
 */
package standin.pages;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class CNZExpress extends Pages {

    @Override
    public String[] hosts() {
        return new String[]{"www.cnzexpress.com"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        Shipment shipment = store.find(exchange.param("TrackNums"), "CNZExpress");
        StringBuilder html = new StringBuilder("<html><body>");
        if (shipment == null) {
            html.append("<p>No tracking record found</p>");
        } else {
            html.append("<div class=\"tracking-history\"><table><tr><th>Date</th><th>Location</th><th>Status</th></tr>");
            for (Shipment.Event event : shipment.events()) {
                html.append("<tr><td>").append(escape(event.date + " " + event.time)).append("</td><td>").append(escape(event.location))
                        .append("</td><td>").append(escape(event.operation)).append("</td></tr>");
            }
            html.append("</table></div>");
        }
        exchange.html(html.append("</body></html>").toString());
    }
}
