/*
 * Stand-in for Parcelforce's web site: the home page hands out the tracking form's tokens, and the
 * track-trace post answers with the processed event table, newest event first.
 */
package standin.pages;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class ParcelForce extends Pages {

    private final Set<String> formBuildIds = ConcurrentHashMap.newKeySet();

    @Override
    public String[] hosts() {
        return new String[]{"www.parcelforce.com"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        StringBuilder html = new StringBuilder("<html><body>");
        String timeToken = exchange.param("tnt_time_token");
        if (exchange.path().equals("/track-trace") && exchange.method().equals("POST") && timeToken != null && !timeToken.isEmpty()
                && formBuildIds.contains(String.valueOf(exchange.param("form_build_id")))) {
            Shipment shipment = store.find(exchange.param("parcel_tracking_number"), "ParcelForce");
            if (shipment == null) {
                html.append("<div class=\"messages error\">No results found for ").append(escape(exchange.param("parcel_tracking_number"))).append("</div>");
            } else {
                html.append("<h2>").append(escape(shipment.number)).append("</h2><table class=\"sticky-table tableheader-processed\">")
                        .append("<thead><tr><th>Date</th><th>Time</th><th>Location</th><th>Tracking event</th></tr></thead><tbody>");
                for (Shipment.Event event : shipment.events()) {
                    html.append("<tr><td>").append(escape(event.date)).append("</td><td>").append(escape(event.time)).append("</td><td>")
                            .append(escape(event.location)).append("</td><td>").append(escape(event.operation)).append("</td></tr>");
                }
                html.append("</tbody></table>");
            }
        } else {
            // The home page (and an outdated form) shows the tracking form with fresh tokens.
            String formBuildId = "form-" + UUID.randomUUID();
            formBuildIds.add(formBuildId);
            html.append("<form action=\"/track-trace\" method=\"post\" id=\"track-and-trace-form\"><input type=\"text\" name=\"parcel_tracking_number\">")
                    .append("<input type=\"hidden\" name=\"tnt_time_token\" value=\"").append(System.currentTimeMillis()).append("\">")
                    .append("<input type=\"hidden\" name=\"form_build_id\" value=\"").append(formBuildId).append("\">")
                    .append("<input type=\"hidden\" name=\"form_id\" value=\"track_and_trace_form\"><input type=\"submit\" name=\"op\" value=\"Track item\"></form>");
        }
        exchange.html(html.append("</body></html>").toString());
    }
}
