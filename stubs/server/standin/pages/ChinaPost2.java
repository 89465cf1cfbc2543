/*
 * Stand-in for China Post's tracking page at the address china_post.json names: a GET with the
 * barcode answered with a table of events, newest first, whose locations are postal codes.
 */
package standin.pages;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class ChinaPost2 extends Pages {

    @Override
    public String[] hosts() {
        return new String[]{"www.chinapost.com.cn"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        Shipment shipment = exchange.path().equals("/track") ? store.find(exchange.param("barcode"), "ChinaPost2") : null;
        StringBuilder html = new StringBuilder("<html><body><table><tr><th>Date</th><th>Location</th><th>Operation</th></tr>");
        if (shipment != null) {
            for (Shipment.Event event : shipment.events()) {
                html.append("<tr><td>").append(escape(event.date + " " + event.time)).append("</td><td>").append(escape(event.location))
                        .append("</td><td>").append(escape(event.operation)).append("</td></tr>");
            }
        }
        html.append("</table>");
        if (shipment == null) {
            html.append("<p>No record found</p>");
        }
        exchange.html(html.append("</body></html>").toString());
    }
}
