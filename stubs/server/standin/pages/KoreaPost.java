/*
 * Stand-in for Korea Post's EMS search: a form POST answered with a table in #SearchResultEng,
 * its header in thead and the events oldest first in tbody (date, operation, location, detail:
 * the event's city); an unknown number gets an empty tbody.
 */
package standin.pages;

import java.util.Collections;
import java.util.List;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class KoreaPost extends Pages {

    @Override
    public String[] hosts() {
        return new String[]{"trace.epost.go.kr"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        Shipment shipment = store.find(exchange.param("POST_CODE"), "KoreaPost");
        StringBuilder html = new StringBuilder("<html><body><div id=\"SearchResultEng\"><table>")
                .append("<thead><tr><th>Date</th><th>Status</th><th>Location</th><th>Detail</th></tr></thead><tbody>");
        if (shipment != null) {
            List<Shipment.Event> events = shipment.events();
            Collections.reverse(events);
            for (Shipment.Event event : events) {
                html.append("<tr><td>").append(escape(event.date + " " + event.time)).append("</td><td>").append(escape(event.operation))
                        .append("</td><td>").append(escape(event.location)).append("</td><td>").append(escape(event.city)).append("</td></tr>");
            }
        }
        exchange.html(html.append("</tbody></table></div></body></html>").toString());
    }
}
