/*
 * Stand-in for Hong Kong Post's mobile SOAP service (m.hongkongpost.com/mobileAppWS): answers
 * mailTrackingDetail for the envelope's itemNo with one ns1:i (date) and ns1:f (event text) pair
 * per event, oldest first. An unknown item gets a reply with no events.
 */
package standin.pages;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class HongKongPost2 extends Pages {

    private static final Pattern ITEM_NO = Pattern.compile("<itemNo[^>]*>([^<]*)</itemNo>");

    @Override
    public String[] hosts() {
        return new String[]{"m.hongkongpost.com"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        Matcher itemNo = ITEM_NO.matcher(exchange.body);
        Shipment shipment = itemNo.find() ? store.find(itemNo.group(1), "HongKongPost2") : null;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soapenv:Body><ns1:mailTrackingDetailResponse xmlns:ns1=\"http://webServices.hkpost.com/\"><ns1:mailTrackingDetailReturn>");
        List<Shipment.Event> events = shipment == null ? List.of() : shipment.events();
        for (int i = events.size() - 1; i >= 0; i--) {
            xml.append("<ns1:detail><ns1:i>").append(escape(events.get(i).date)).append("</ns1:i><ns1:f>").append(escape(events.get(i).operation))
                    .append("</ns1:f></ns1:detail>");
        }
        exchange.send(200, "text/xml", xml.append("</ns1:mailTrackingDetailReturn></ns1:mailTrackingDetailResponse></soapenv:Body></soapenv:Envelope>").toString());
    }
}
