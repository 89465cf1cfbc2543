/*
 * Stand-in for Japan Post's tracking search: a GET answered with a "tableType01" service row
 * (service and additional info), a "tableType01" event table oldest first (date, operation, empty
 * more info, location, city) and a "tableType03" receiver row (name, phone); an unknown number
 * gets none of these tables.
 */
package standin.pages;

import java.util.Collections;
import java.util.List;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class JapanPost extends Pages {

    @Override
    public String[] hosts() {
        return new String[]{"trackings.post.japanpost.jp"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        Shipment shipment = store.find(exchange.param("requestNo1"), "JapanPost");
        StringBuilder html = new StringBuilder("<html><body>");
        if (shipment == null) {
            html.append("<p>Your item could not be found.</p>");
        } else {
            html.append("<table class=\"tableType01\"><tr><th>Item number</th><th>Service</th><th>Additional info</th></tr><tr><td>")
                    .append(escape(shipment.number)).append("</td><td>").append(escape(shipment.detail("packaging"))).append("</td><td>")
                    .append(escape(shipment.detail("additionalInfo"))).append("</td></tr></table>")
                    .append("<table class=\"tableType01\"><tr><th>Date</th><th>Status</th><th>Details</th><th>Office</th><th>Prefecture</th></tr>");
            List<Shipment.Event> events = shipment.events();
            Collections.reverse(events);
            for (Shipment.Event event : events) {
                html.append("<tr><td>").append(escape(event.date + " " + event.time)).append("</td><td>").append(escape(event.operation))
                        .append("</td><td></td><td>").append(escape(event.location)).append("</td><td>").append(escape(event.city)).append("</td></tr>");
            }
            html.append("</table><table class=\"tableType03\"><tr><th>Receiver</th></tr><tr><td>Name</td><td>")
                    .append(escape(shipment.detail("receiverName"))).append("</td><td>").append(escape(shipment.detail("receiverPhone")))
                    .append("</td></tr></table>");
        }
        exchange.html(html.append("</body></html>").toString());
    }
}
