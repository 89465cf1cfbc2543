/*
 * Stand-in for Yanwen's tracking page: the GET hands out the anti-forgery token, and the form's
 * post answers with one div per number (its id is the number) holding destination, origin and the
 * events, newest first.
 */
package standin.pages;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class Yanwen extends Pages {

    private static final String TOKEN = "__RequestVerificationToken";
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    @Override
    public String[] hosts() {
        return new String[]{"track.yw56.com.cn"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        if (!exchange.path().equals("/en-US/")) {
            exchange.send(404, "text/html", "<html><body>Not found</body></html>");
            return;
        }
        StringBuilder html = new StringBuilder("<html><body>");
        String number = exchange.param("InputTrackNumbers");
        if (exchange.method().equals("POST")) {
            // Only the form field is checked against tokens issued before; ASP.NET MVC's
            // anti-forgery check also needs the matching token cookie, which this stub never sets
            // or reads.
            if (!tokens.contains(String.valueOf(exchange.param(TOKEN)))) {
                exchange.send(500, "text/html", "<html><body>The required anti-forgery form field is not present.</body></html>");
                return;
            }
            Shipment shipment = store.find(number, "Yanwen");
            if (shipment == null) {
                html.append("<p>No tracking information for ").append(escape(String.valueOf(number))).append("</p>");
            } else {
                html.append("<div id=\"").append(escape(number)).append("\"><table><tr><th>Destination</th><th>").append(escape(shipment.detail("arrivalBranch")))
                        .append("</th></tr><tr><th>Origin</th><th>").append(escape(shipment.detail("departingBranch"))).append("</th></tr>");
                for (Shipment.Event event : shipment.events()) {
                    html.append("<tr><td>").append(escape(event.date + " " + event.time)).append("</td><td>").append(escape(event.operation)).append("</td></tr>");
                }
                html.append("</table></div>");
            }
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        html.append("<form method=\"post\"><input type=\"hidden\" name=\"").append(TOKEN).append("\" value=\"").append(token).append("\">")
                .append("<textarea name=\"InputTrackNumbers\"></textarea><input type=\"submit\" value=\"Track\"></form>");
        exchange.html(html.append("</body></html>").toString());
    }
}
