/*
 * Stand-in for UPS's international WebTracking pages: the track post answers with the summary
 * (details as a dl, and a Proof of Delivery link once signed for), processPOD with the proof of
 * delivery, and the detail post with the shipment progress table, newest first.
 */
package standin.pages;

import java.util.Map;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class UPSYurtDisi extends Pages {

    @Override
    public String[] hosts() {
        return new String[]{"wwwapps.ups.com"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        String path = exchange.path();
        String number = path.equals("/WebTracking/track") ? exchange.param("trackNums") : exchange.param("tracknum");
        Shipment shipment = store.find(number, "UPSYurtDisi");
        StringBuilder html = new StringBuilder("<html><body>");
        if (shipment == null) {
            html.append("<div class=\"error\">UPS could not locate the shipment details for your request.</div>");
        } else if (path.equals("/WebTracking/track") && exchange.method().equals("POST")) {
            html.append("<div class=\"module1\"><h3>").append(escape(shipment.status)).append("</h3><dl>");
            for (Map.Entry<String, String> detail : shipment.details.entrySet()) {
                html.append("<dt>").append(escape(detail.getKey())).append("</dt><dd>").append(escape(detail.getValue())).append("</dd>");
            }
            html.append("</dl></div>");
            if (!shipment.detail("Signed By").isEmpty()) {
                html.append("<a href=\"/WebTracking/processPOD?tracknum=").append(escape(shipment.number)).append("\">Proof of Delivery</a>");
            }
        } else if (path.equals("/WebTracking/processPOD") && !shipment.detail("Signed By").isEmpty()) {
            Shipment.Event delivery = shipment.events().get(0);
            html.append("<div class=\"appBody\"><h2>Proof of Delivery</h2><dl><dt>Tracking Number</dt><dd>").append(escape(shipment.number))
                    .append("</dd><dt>Delivered On</dt><dd>").append(escape(delivery.date + " " + delivery.time))
                    .append("</dd><dt>Left At</dt><dd>").append(escape(delivery.location))
                    .append("</dd><dt>Signed By</dt><dd>").append(escape(shipment.detail("Signed By"))).append("</dd></dl></div>");
        } else if (path.equals("/WebTracking/detail") && exchange.method().equals("POST")) {
            html.append("<table class=\"dataTable\"><tr><th>Location</th><th>Date</th><th>Local Time</th><th>Activity</th></tr>");
            for (Shipment.Event event : shipment.events()) {
                html.append("<tr><td>").append(escape(event.location)).append("</td><td>").append(escape(event.date)).append("</td><td>")
                        .append(escape(event.time)).append("</td><td>").append(escape(event.operation)).append("</td></tr>");
            }
            html.append("</table>");
        } else {
            exchange.send(404, "text/html", "<html><body>Not found</body></html>");
            return;
        }
        exchange.html(html.append("</body></html>").toString());
    }
}
