/*
 * Stand-in for BlueDart's tracking servlet: a form POST answered with an HTML table whose event
 * rows have a white background, after three such padding rows.
 */
package standin.pages;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class BlueDart extends Pages {

    @Override
    public String[] hosts() {
        return new String[]{"www.bluedart.com"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        Shipment shipment = store.find(exchange.param("numbers"), "BlueDart");
        StringBuilder html = new StringBuilder("<html><body><table>");
        if (shipment == null) {
            html.append("<tr><td>No such waybill</td></tr>");
        } else {
            html.append("<tr bgcolor=WHITE><td>Waybill</td><td>").append(escape(shipment.number)).append("</td></tr>");
            html.append("<tr bgcolor=WHITE><td>Status</td><td>").append(escape(shipment.status)).append("</td></tr>");
            html.append("<tr bgcolor=WHITE><th>Location</th><th>Details</th><th>Date</th><th>Time</th></tr>");
            for (Shipment.Event event : shipment.events()) {
                html.append("<tr bgcolor=WHITE><td>").append(escape(event.location)).append("</td><td>").append(escape(event.operation))
                        .append("</td><td>").append(escape(event.date)).append("</td><td>").append(escape(event.time)).append("</td></tr>");
            }
        }
        exchange.html(html.append("</table></body></html>").toString());
    }
}
