/*
 * Stand-in for Ukrposhta: the search-form page of ukrposhta.ua and the barcode service of
 * services.ukrposhta.com (ASP.NET). The service's form page starts a session (cookie) and hands
 * out the view state, the search post ties the barcode to the session, and the operation list
 * then shows that barcode's events, oldest first.
 */
package standin.pages;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class UkrPost extends Pages {

    private static final String SESSION = "ASP.NET_SessionId";
    /**
     * Session id to the barcode last searched in it ("" before a search).
     */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /**
     * The language each session's form page was asked in.
     */
    private final Map<String, String> cultures = new ConcurrentHashMap<>();
    private final Set<String> viewStates = ConcurrentHashMap.newKeySet();

    @Override
    public String[] hosts() {
        return new String[]{"ukrposhta.ua", "services.ukrposhta.com"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        String path = exchange.path();
        String session = exchange.cookie(SESSION);
        if (path.matches("/(en|ru|ua)/vidslidkuvati-forma-poshuku")) {
            exchange.html("<html><body><a href=\"http://services.ukrposhta.com/barcodesingle/default.aspx?culture=" + path.substring(1, 3) + "\">Tracking</a></body></html>");
        } else if (path.equals("/barcodesingle/default.aspx") && exchange.method().equals("GET")) {
            if (session == null || !sessions.containsKey(session)) {
                session = UUID.randomUUID().toString();
                sessions.put(session, "");
                exchange.setCookie(SESSION, session);
            }
            cultures.put(session, String.valueOf(exchange.param("culture")));
            String viewState = UUID.randomUUID().toString();
            viewStates.add(viewState);
            exchange.html("<html><body><form method=\"post\" id=\"aspnetForm\"><input type=\"hidden\" name=\"__VIEWSTATE\" value=\"" + viewState + "\">"
                    + "<input type=\"hidden\" name=\"__EVENTVALIDATION\" value=\"" + UUID.randomUUID() + "\">"
                    + "<input type=\"text\" name=\"ctl00$centerContent$txtBarcode\"><input type=\"submit\" name=\"ctl00$centerContent$btnFindBarcodeInfo\" value=\"Search\"></form></body></html>");
        } else if (path.equals("/barcodesingle/default.aspx")) {
            // Only membership in the issued set is checked, so any view state handed out earlier
            // stays valid for any session and any number of posts, and the __EVENTVALIDATION value
            // is never checked at all; ASP.NET itself verifies the posted view state by its MAC
            // and keeps no server-side list of issued values, and it checks event validation on
            // postback.
            if (session == null || !sessions.containsKey(session) || !viewStates.contains(String.valueOf(exchange.param("__VIEWSTATE")))) {
                exchange.send(500, "text/html", "<html><body>Validation of viewstate MAC failed.</body></html>");
                return;
            }
            sessions.put(session, String.valueOf(exchange.param("ctl00$centerContent$txtBarcode")));
            exchange.html("<div id=\"ctl00_centerContent_result\"><a href=\"OperationList.aspx\">Operations</a></div>");
        } else if (path.equals("/barcodesingle/OperationList.aspx")) {
            Shipment shipment = session == null ? null : store.find(sessions.get(session), "UkrPost");
            if (shipment == null) {
                exchange.html("<html><body><p>No information about this item.</p></body></html>");
                return;
            }
            StringBuilder html = new StringBuilder("<html><body><table><tr><td>Barcode</td><td>").append(escape(shipment.number))
                    .append("</td></tr><tr><td>Status</td><td>").append(escape(shipment.status)).append("</td></tr></table>")
                    .append("<table><tr><th>Date</th><th>Index</th><th>Office</th><th>Operation</th></tr>");
            List<Shipment.Event> events = shipment.events();
            for (int i = events.size() - 1; i >= 0; i--) {
                Shipment.Event event = events.get(i);
                html.append("<tr><td>").append(escape(event.date + " " + event.time)).append("</td><td>").append(escape(event.city)).append("</td><td>")
                        .append(escape(event.location)).append("</td><td>").append(escape(event.operation(cultures.get(session)))).append("</td></tr>");
            }
            exchange.html(html.append("</table></body></html>").toString());
        } else {
            exchange.send(404, "text/html", "<html><body>Not found</body></html>");
        }
    }
}
