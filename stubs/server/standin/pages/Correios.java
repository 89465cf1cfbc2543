/*
 * Stand-in for Correios' English tracking result: the listEvent table, newest first, each row's
 * first cell holding date, time and place, the second the event.
 */
package standin.pages;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class Correios extends Pages {

    @Override
    public String[] hosts() {
        return new String[]{"www2.correios.com.br"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        if (!exchange.path().equals("/eng/sys/trackingtrace/tTResult.cfm")) {
            exchange.send(404, "text/html", "<html><body>Not found</body></html>");
            return;
        }
        Shipment shipment = store.find(exchange.param("objetos"), "Correios");
        StringBuilder html = new StringBuilder("<html><body>");
        if (shipment == null) {
            html.append("<p>The object ").append(escape(String.valueOf(exchange.param("objetos")))).append(" was not found in the tracking system.</p>");
        } else {
            html.append("<h3>").append(escape(shipment.number)).append("</h3><table class=\"listEvent sro\">");
            for (Shipment.Event event : shipment.events()) {
                html.append("<tr><td class=\"sroDtEvent\">").append(escape(event.date)).append("<br>").append(escape(event.time)).append("<br>")
                        .append(escape(event.location)).append("</td><td class=\"sroLbEvent\">").append(escape(event.operation)).append("</td></tr>");
            }
            html.append("</table>");
        }
        exchange.html(html.append("</body></html>").toString());
    }
}
