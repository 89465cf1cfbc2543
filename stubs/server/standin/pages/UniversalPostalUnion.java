/*
 * Stand-in for the UPU's Global Track & Trace search page (ASP.NET): the GET hands out the view
 * state, and the search post answers with the item's events in the second table of the update
 * panel, oldest first. Chinese offices are named by their postal code, as on the real site.
 */
package standin.pages;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class UniversalPostalUnion extends Pages {

    private final Set<String> viewStates = ConcurrentHashMap.newKeySet();

    @Override
    public String[] hosts() {
        return new String[]{"globaltracktrace.ptc.post"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        if (!exchange.path().equals("/gtt.web/Search.aspx")) {
            exchange.send(404, "text/html", "<html><body>The resource cannot be found.</body></html>");
            return;
        }
        StringBuilder results = new StringBuilder();
        if (exchange.method().equals("POST")) {
            // Any view state issued earlier passes, reused or not, and __EVENTVALIDATION is never
            // checked; ASP.NET instead verifies the posted view state by its MAC and checks event
            // validation on postback.
            if (!viewStates.contains(String.valueOf(exchange.param("__VIEWSTATE")))) {
                exchange.send(500, "text/html", "<html><body>Validation of viewstate MAC failed.</body></html>");
                return;
            }
            Shipment shipment = store.find(exchange.param("txtItemID"), "UniversalPostalUnion");
            results.append("<table><tr><th>Date</th><th>Event</th><th>Office</th><th>Extra information</th></tr>");
            if (shipment == null) {
                results.append("<tr><td colspan=\"4\">No information for ").append(escape(exchange.param("txtItemID"))).append("</td></tr>");
            } else {
                List<Shipment.Event> events = shipment.events();
                for (int i = events.size() - 1; i >= 0; i--) {
                    Shipment.Event event = events.get(i);
                    results.append("<tr><td>").append(escape(event.date + " " + event.time)).append("</td><td>").append(escape(event.operation))
                            .append("</td><td>").append(escape(event.location)).append("</td><td></td></tr>");
                }
            }
            results.append("</table>");
        }
        String viewState = UUID.randomUUID().toString();
        viewStates.add(viewState);
        exchange.html("<html><body><form method=\"post\" action=\"Search.aspx\" id=\"form1\">"
                + "<input type=\"hidden\" name=\"__VIEWSTATE\" id=\"__VIEWSTATE\" value=\"" + viewState + "\">"
                + "<input type=\"hidden\" name=\"__EVENTVALIDATION\" id=\"__EVENTVALIDATION\" value=\"" + UUID.randomUUID() + "\">"
                + "<div id=\"updatePanelMain\"><table><tr><td>Item ID</td><td><input type=\"text\" name=\"txtItemID\"></td>"
                + "<td><input type=\"submit\" name=\"btnSearch\" value=\"Search\"></td></tr></table>" + results + "</div></form></body></html>");
    }
}
