/*
 * Stand-in for Royal Mail's track-details page: a GET hands out the form's form_build_id, and the
 * form's post answers with the sticky event table, newest event first.
 */
package standin.pages;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class RoyalMail extends Pages {

    private final Set<String> formBuildIds = ConcurrentHashMap.newKeySet();

    @Override
    public String[] hosts() {
        return new String[]{"www.royalmail.com"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        StringBuilder html = new StringBuilder("<html><body>");
        if (!exchange.path().equals("/trackdetails")) {
            exchange.send(404, "text/html", "<html><body>Page not found</body></html>");
            return;
        }
        if (exchange.method().equals("POST") && formBuildIds.contains(String.valueOf(exchange.param("form_build_id")))) {
            Shipment shipment = store.find(exchange.param("tracking_number"), "RoyalMail");
            if (shipment == null) {
                html.append("<div class=\"messages error\">We're sorry, we can't find ").append(escape(exchange.param("tracking_number"))).append("</div>");
            } else {
                html.append("<h2>").append(escape(shipment.number)).append("</h2><table class=\"sticky-enabled\">")
                        .append("<thead><tr><th>Date</th><th>Time</th><th>Status</th><th>Location</th></tr></thead><tbody>");
                for (Shipment.Event event : shipment.events()) {
                    html.append("<tr><td>").append(escape(event.date)).append("</td><td>").append(escape(event.time)).append("</td><td>")
                            .append(escape(event.operation)).append("</td><td>").append(escape(event.location)).append("</td></tr>");
                }
                html.append("</tbody></table>");
            }
        }
        // The form follows every answer, with a fresh form_build_id.
        String formBuildId = "form-" + UUID.randomUUID();
        formBuildIds.add(formBuildId);
        html.append("<form action=\"/trackdetails\" method=\"post\"><input type=\"text\" name=\"tracking_number\">")
                .append("<input type=\"hidden\" name=\"form_build_id\" value=\"").append(formBuildId).append("\">")
                .append("<input type=\"hidden\" name=\"form_id\" value=\"bt_tracked_trace_trace_form\"><input type=\"submit\" name=\"op\" value=\"Track item\"></form>");
        exchange.html(html.append("</body></html>").toString());
    }
}
