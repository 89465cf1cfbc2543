/*
 * Stand-in for Kazpost's tracking page: GET gives the form with a captcha GUID, captcha.ashx its
 * image, and the form POST (with an issued GUID and a non-empty answer) the shipment's fields as
 * inputs and its history in the eighth and last nested table.
 */
package standin.pages;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class KazakPost extends Pages {

    /** Input ids and the detail shown in each, grouped by the nested table that holds them. */
    private static final String[][] FIELDS = {{"RCT_DT", "shipmentDate", "RCT_PO_NM", "departingBranch"},
            {"SNDR_NM", "senderName", "SNDR_ADR", "senderAddress"}, {"PO_KIND_NM", "deliveryType"}, {"DLV_PO_NM", "arrivalBranch"},
            {"RCPT_NM", "receiverName", "RCPT_ADR", "receiverAddress"}, {"RL_RCPT_NM", "signatureName", "DLV_DT", "deliveryDate"}};

    private final Set<String> guids = ConcurrentHashMap.newKeySet();

    @Override
    public String[] hosts() {
        return new String[]{"online.kazpost.kz"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        if (exchange.path().equals("/captcha.ashx")) {
            exchange.sendPng();
            return;
        }
        StringBuilder html = new StringBuilder("<html><body>");
        Shipment shipment = store.find(exchange.param("postalNum"), "KazakPost");
        // Any non-empty captcha answer is accepted with an issued GUID in this stub, unlike
        // Kazpost's site, whose captcha checks the answer against the characters in the image.
        if (exchange.method().equals("GET") || !guids.contains(String.valueOf(exchange.param("captcha-guid"))) || Objects.toString(exchange.param("captcha"), "").trim().isEmpty()) {
            String guid = UUID.randomUUID().toString();
            guids.add(guid);
            html.append(exchange.method().equals("GET") ? "" : "<p>The characters from the picture are wrong</p>")
                    .append("<form method=\"post\"><input name=\"postalNum\"><input type=\"hidden\" name=\"captcha-guid\" value=\"").append(guid)
                    .append("\"><img src=\"/captcha.ashx?guid=").append(guid).append("\"><input name=\"captcha\"></form>");
        } else if (shipment == null) {
            html.append("<p>No shipment found</p>");
        } else {
            html.append("<table><tr><td><table><tr><td>Number</td><td><input id=\"RGT_NO\" value=\"").append(escape(shipment.number)).append("\"></td></tr></table>");
            for (String[] group : FIELDS) {
                html.append("<table>");
                for (int i = 0; i < group.length; i += 2) {
                    html.append("<tr><td><input id=\"").append(group[i]).append("\" value=\"").append(escape(shipment.detail(group[i + 1]))).append("\"></td></tr>");
                }
                html.append("</table>");
            }
            html.append("<table><tr><th>Office</th><th>Date</th><th>Operation</th></tr>");
            for (Shipment.Event event : shipment.events()) {
                html.append("<tr><td>").append(escape(event.location)).append("</td><td>").append(escape(event.date + " " + event.time))
                        .append("</td><td>").append(escape(event.operation)).append("</td></tr>");
            }
            html.append("</table></td></tr></table>");
        }
        exchange.html(html.append("</body></html>").toString());
    }
}
