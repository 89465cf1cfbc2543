/*
 * Stand-in for UPS Turkey's waybill page (ASP.NET). An undelivered shipment's page holds the
 * receiver panel and the last operations. A delivered shipment's page holds the delivery labels
 * and the view state; its "show last operations" postback answers with the operations.
 */
package standin.pages;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class UPS extends Pages {

    private static final String PREFIX = "ctl00_MainContent_";
    private final Set<String> viewStates = ConcurrentHashMap.newKeySet();

    @Override
    public String[] hosts() {
        return new String[]{"ups.com.tr"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        if (!exchange.path().equals("/WaybillSorgu.aspx")) {
            exchange.send(404, "text/html", "<html><body>The resource cannot be found.</body></html>");
            return;
        }
        Shipment shipment = store.find(exchange.param("Waybill"), "UPS");
        StringBuilder html = new StringBuilder("<html><body><form method=\"post\" id=\"aspnetForm\">");
        if (exchange.method().equals("POST")) {
            // Here __VIEWSTATE is only a random token that must have been issued by this stub,
            // whereas ASP.NET's real __VIEWSTATE carries the page's serialized control state.
            if (!viewStates.contains(String.valueOf(exchange.param("__VIEWSTATE")))) {
                exchange.send(500, "text/html", "<html><body>Validation of viewstate MAC failed.</body></html>");
                return;
            }
            if (shipment != null && "ctl00$MainContent$LinkButtonSonIslemGoster".equals(exchange.param("__EVENTTARGET"))) {
                operations(html, shipment);
            }
        } else if (shipment == null) {
            html.append("<span id=\"").append(PREFIX).append("LabelHata\">Kayit bulunamadi</span>");
        } else if (shipment.detail("deliveryDate").isEmpty()) {
            html.append("<div id=\"").append(PREFIX).append("PanelSorguSonucTeslimEdilmedi\">");
            label(html, "LabelTeslimEdilmediPaketAdedi", shipment.detail("pieces"));
            label(html, "LabelTeslimEdilmediAliciAd", shipment.detail("receiverName"));
            label(html, "LabelTeslimEdilmediAliciYetkili", shipment.detail("receiverContact"));
            label(html, "LabelTeslimEdilmediAliciIl", shipment.detail("province"));
            label(html, "LabelTeslimEdilmediAliciIlce", shipment.detail("district"));
            label(html, "LabelTeslimEdilmediAliciAdres", shipment.detail("receiverAddress"));
            operations(html.append("</div>"), shipment);
        } else {
            String viewState = UUID.randomUUID().toString();
            viewStates.add(viewState);
            html.append("<input type=\"hidden\" name=\"__VIEWSTATE\" id=\"__VIEWSTATE\" value=\"").append(viewState).append("\">")
                    .append("<input type=\"hidden\" name=\"__EVENTVALIDATION\" id=\"__EVENTVALIDATION\" value=\"").append(UUID.randomUUID()).append("\">");
            label(html, "Label3", shipment.status);
            label(html, "LabelTeslimTarihi", shipment.detail("deliveryDate"));
            label(html, "LabelTeslimAlan", shipment.detail("signatureName"));
            label(html, "LabelTeslimAlanYakinlilik", shipment.detail("signatureRelation"));
            label(html, "LabelAliciAd", shipment.detail("receiverName"));
            label(html, "LabelAliciYetkili", shipment.detail("receiverContact"));
            label(html, "LabelAliciIl", shipment.detail("province"));
            label(html, "LabelAliciIlce", shipment.detail("district"));
            label(html, "LabelAliciAdres", shipment.detail("receiverAddress"));
            html.append("<a id=\"").append(PREFIX).append("LinkButtonSonIslemGoster\" href=\"javascript:__doPostBack('ctl00$MainContent$LinkButtonSonIslemGoster','')\">Son islemler</a>");
        }
        exchange.html(html.append("</form></body></html>").toString());
    }

    private static void label(StringBuilder html, String id, String text) {
        html.append("<span id=\"").append(PREFIX).append(id).append("\">").append(escape(text)).append("</span>");
    }

    /**
     * The data list: one row holding a table of the operations, newest first, under a header row.
     */
    private static void operations(StringBuilder html, Shipment shipment) {
        html.append("<table id=\"").append(PREFIX).append("DataListSonIslem\"><tr><td><table><tr><th>Tarih</th><th>Islem</th><th>Yer</th></tr>");
        for (Shipment.Event event : shipment.events()) {
            html.append("<tr><td>").append(escape(event.date + " " + event.time)).append("</td><td>").append(escape(event.operation))
                    .append("</td><td>").append(escape(event.location)).append("</td></tr>");
        }
        html.append("</table></td></tr></table>");
    }
}
