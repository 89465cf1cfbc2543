/*
 * Stand-in for EMS China Post's English query: a captcha image that opens a cookie session, and a
 * form POST answered with the mail's events, oldest first, in an HTML table.
 */
package standin.pages;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class EMSChinaPost extends Pages {

    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    @Override
    public String[] hosts() {
        return new String[]{"www.ems.com.cn"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        if (exchange.path().equals("/ems/rand")) {
            sessions.add(exchange.newSession("JSESSIONID"));
            exchange.sendPng();
            return;
        }
        Shipment shipment = store.find(exchange.param("mailNum"), "EMSChinaPost");
        StringBuilder html = new StringBuilder("<html><body><div class=\"mailnum_result_box\">");
        // Any non-blank check code passes here once the cookie names a session opened by
        // /ems/rand; the real EMS query instead checks the code against the captcha image it
        // served.
        if (!sessions.contains(String.valueOf(exchange.cookie("JSESSIONID"))) || Objects.toString(exchange.param("checkCode"), "").trim().isEmpty()) {
            html.append("<p>The verification code is wrong</p>");
        } else if (shipment == null) {
            html.append("<p>No record found for ").append(escape(exchange.param("mailNum"))).append("</p>");
        } else {
            html.append("<table><thead><tr><th>Time</th><th>Location</th><th>Status</th></tr></thead><tbody>");
            List<Shipment.Event> events = shipment.events();
            Collections.reverse(events);
            for (Shipment.Event event : events) {
                html.append("<tr><td>").append(escape(event.date + " " + event.time)).append("</td><td>").append(escape(event.location))
                        .append("</td><td>").append(escape(event.operation)).append("</td></tr>");
            }
            html.append("</tbody></table>");
        }
        exchange.html(html.append("</div></body></html>").toString());
    }
}
