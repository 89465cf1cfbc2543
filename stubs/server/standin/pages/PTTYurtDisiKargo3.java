/*
 * Stand-in for PTT's parcel query site (gonderitakip): the home page opens a cookie session, the
 * captcha image marks it, and the form POST (in such a session, with a non-empty security code)
 * gives the acceptance, delivery and movement blocks.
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

public class PTTYurtDisiKargo3 extends Pages {

    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    @Override
    public String[] hosts() {
        return new String[]{"gonderitakip.ptt.gov.tr"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        String session = exchange.cookie("PHPSESSID");
        if (exchange.path().equals("/CaptchaSecurityImages.php")) {
            sessions.add(session == null ? exchange.newSession("PHPSESSID") : session);
            exchange.sendPng();
            return;
        }
        String number = exchange.param("barkod");
        Shipment shipment = store.find(number, "PTTYurtDisiKargo3");
        StringBuilder html = new StringBuilder("<html><body>");
        // Any non-empty security code passes in a session that fetched the image in this stub,
        // unlike PTT's site, whose captcha checks the code against the characters shown.
        if (exchange.method().equals("GET") || !sessions.contains(String.valueOf(session)) || Objects.toString(exchange.param("security_code"), "").trim().isEmpty()) {
            if (session == null) {
                exchange.newSession("PHPSESSID");
            }
            html.append(exchange.method().equals("GET") ? "" : "<p>Güvenlik kodu hatalı</p>").append("<form method=\"post\"><input name=\"barkod\">")
                    .append("<img src=\"CaptchaSecurityImages.php?width=100&amp;height=40&amp;characters=5\"><input name=\"security_code\">")
                    .append("<input type=\"submit\" name=\"Submit\" value=\"Sorgula\"></form>");
        } else if (shipment == null) {
            html.append("<p>").append(escape(number)).append(" barkodlu gönderi bulunamadı</p>");
        } else {
            html.append("<div class=\"yjsgsitew\"><table>").append(gray(shipment.number));
            String[] odd = {shipment.detail("deliveryType"), shipment.detail("weight"), "-", "-", "-", "-"};
            String[] even = {"senderName", "senderAddress", "receiverName", "receiverAddress", "shipmentDate", "departingBranch"};
            for (int i = 0; i < odd.length; i++) {
                html.append(gray(odd[i])).append(gray(shipment.detail(even[i])));
            }
            html.append("</table></div><div class=\"yjsgsitew\"><table>").append(gray(shipment.status)).append(gray(shipment.detail("arrivalBranch")))
                    .append(gray(shipment.detail("deliveryDate"))).append(gray("-")).append(gray(shipment.detail("signatureName")))
                    .append("</table></div><div class=\"yjsgsitew\"><table><thead><tr><th>No</th><th>Tarih</th><th>Saat</th><th></th><th>İşlem</th>")
                    .append("<th></th><th>İl</th><th>Yer</th></tr></thead><tbody>");
            List<Shipment.Event> events = shipment.events();
            Collections.reverse(events);
            for (int i = 0; i < events.size(); i++) {
                Shipment.Event event = events.get(i);
                html.append("<tr><td>").append(i + 1).append("</td><td>").append(escape(event.date)).append("</td><td>").append(escape(event.time))
                        .append("</td><td></td><td>").append(escape(event.operation)).append("</td><td></td><td>").append(escape(event.city))
                        .append("</td><td>").append(escape(event.location)).append("</td></tr>");
            }
            html.append("</tbody></table></div>");
        }
        exchange.html(html.append("</body></html>").toString());
    }

    /**
     * One value cell in its own row.
     */
    private static String gray(String value) {
        return "<tr><td class=\"yjtb_gray\">" + escape(value.isEmpty() ? "-" : value) + "</td></tr>";
    }
}
