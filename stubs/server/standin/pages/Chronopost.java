/*
 * Stand-in for Chronopost's tracking form post: the list of events (newest first) as rows of the
 * tabListeEnvois table, or a not-found message.
 */
package standin.pages;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class Chronopost extends Pages {

    @Override
    public String[] hosts() {
        return new String[]{"www.chronopost.fr"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        if (!exchange.path().equals("/expedier/inputLTNumbersNoJahia.do")) {
            exchange.send(404, "text/html", "<html><body>Not found</body></html>");
            return;
        }
        Shipment shipment = store.find(exchange.param("chronoNumbers"), "Chronopost");
        StringBuilder html = new StringBuilder("<html><body>");
        if (shipment == null) {
            html.append("<p class=\"error\">Shipment ").append(escape(String.valueOf(exchange.param("chronoNumbers")))).append(" not found.</p>");
        } else {
            html.append("<h2>").append(escape(shipment.number)).append("</h2><table class=\"tabListeEnvois\"><tr><th>Date</th><th>Event</th><th>Location</th></tr>");
            for (Shipment.Event event : shipment.events()) {
                html.append("<tr class=\"tabListeEnvois\"><td>").append(escape(event.date + " " + event.time)).append("</td><td>")
                        .append(escape(event.operation)).append("</td><td>").append(escape(event.location)).append("</td></tr>");
            }
            html.append("</table>");
        }
        exchange.html(html.append("</body></html>").toString());
    }
}
