/*
 * Stand-in for PTT's mobile tracking service (pttws.ptt.gov.tr), asked by PTTYurtDisiKargo2 and by
 * the fallback of PTTYurtDisiKargo3: JSON for the international leg (yurtDisiKargoSorgula...) and
 * for the domestic leg (gonderisorgu2...). A stored event with a "city" (the office abroad or at
 * the border) belongs to the international leg, one without to the domestic leg. Arrays are
 * oldest first, as the app walks them from the end.
 */
package standin.pages;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class PTTYurtDisiKargo2 extends Pages {

    @Override
    public String[] hosts() {
        return new String[]{"pttws.ptt.gov.tr"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        Shipment shipment = store.find(exchange.param("barkod"), "PTTYurtDisiKargo2", "PTTYurtDisiKargo3");
        boolean international = exchange.path().contains("/yurtDisiKargoSorgula");
        JSONArray dongu = new JSONArray();
        List<Shipment.Event> events = shipment == null ? List.of() : shipment.events();
        for (int i = events.size() - 1; i >= 0; i--) {
            Shipment.Event event = events.get(i);
            String date = event.date + "T" + event.time + ".000Z";
            if (international && !event.city.isEmpty()) {
                dongu.put(new JSONObject().put("tarih", date).put("yapilanIslem", event.operation).put("islemYeri", event.location).put("ofis", event.city));
            } else if (!international && event.city.isEmpty()) {
                dongu.put(new JSONObject().put("ITARIH", date).put("ISLEM", event.operation).put("IMERK", event.location));
            }
        }
        if (shipment == null || (!international && dongu.length() == 0)) {
            exchange.json(new JSONObject().put("sonuc", "0").put("mesaj", "Gönderi bulunamadı").toString());
        } else if (international) {
            exchange.json(new JSONObject().put("barkod", shipment.number).put("dongu", dongu).toString());
        } else {
            exchange.json(new JSONObject().put("barkod", shipment.number).put("ALICI", shipment.detail("receiverName"))
                    .put("GONDEREN", shipment.detail("senderName")).put("GONUCR", shipment.detail("deliveryType"))
                    .put("GR", shipment.detail("packaging")).put("TESALAN", shipment.detail("signatureName")).put("dongu", dongu).toString());
        }
    }
}
