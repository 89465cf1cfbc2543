/*
 * Stand-in for PostNL: the international details page (form POST, event rows newest first), and
 * the domestic "mijnpakket" site, where a claim with number and post code opens a cookie session
 * whose inbox shows that parcel, with its signature image.
 */
package standin.pages;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class PostNL extends Pages {

    private final Map<String, Shipment> claims = new ConcurrentHashMap<>();

    @Override
    public String[] hosts() {
        return new String[]{"www.postnl.post", "mijnpakket.postnl.nl"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        if (exchange.path().equals("/Signature/Signature")) {
            exchange.sendPng();
            return;
        }
        StringBuilder html = new StringBuilder("<html><body>");
        if (exchange.path().equals("/Claim")) {
            // Each claim starts a new session, so the inbox shows only the parcel of the last claim.
            String session = exchange.newSession("MijnPakketSession");
            Shipment shipment = store.findWithPostCode(exchange.param("Barcode"), exchange.param("Postalcode"), "PostNL");
            if (shipment != null && shipment.postCode != null) {
                claims.put(session, shipment);
            }
            html.append("<a href=\"/Inbox/Claimed\">Mijn pakketten</a>");
        } else if (exchange.path().equals("/Inbox/Claimed")) {
            Shipment shipment = claims.get(String.valueOf(exchange.cookie("MijnPakketSession")));
            if (shipment == null) {
                html.append("<p>Je hebt nog geen pakketten</p>");
            } else {
                html.append("<div class=\"block-status\">Status zending: ").append(escape(shipment.status)).append("</div>")
                        .append("<div class=\"block-afzender\">Afzender <span>").append(escape(shipment.detail("senderAddress"))).append("</span></div>")
                        .append("<div class=\"block-bezorgadres\">Bezorgadres <span>").append(escape(shipment.detail("receiverAddress"))).append("</span></div>")
                        .append("<div class=\"block-verwacht\">Verwacht <span class=\"sortColumn3\">").append(escape(shipment.detail("deliveryDate")))
                        .append("</span></div><div class=\"block-zendinggegevens\">").append(escape(shipment.detail("shipmentData"))).append("</div>");
            }
        } else {
            Shipment shipment = store.find(exchange.param("barcodes"), "PostNL");
            if (shipment == null) {
                html.append("<p>The shipment barcode was not found</p>");
            } else {
                html.append("<table>");
                for (Shipment.Event event : shipment.events()) {
                    html.append("<tr class=\"detail\"><td>").append(escape(event.date + " " + event.time)).append("</td><td>").append(escape(event.operation))
                            .append(event.location.isEmpty() ? "" : "</td><td>" + escape(event.location)).append("</td></tr>");
                }
                html.append("</table>");
            }
        }
        exchange.html(html.append("</body></html>").toString());
    }
}
