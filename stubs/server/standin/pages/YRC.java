/*
 * Stand-in for YRC Freight's public trailer history servlet (my.yrc.com): the form post with
 * PRONumber and xml=Y gets the XML summary of the shipment, without history. An unknown PRO
 * number gets a SHIPMENT whose returnMessage is not SUCCESS.
 */
package standin.pages;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class YRC extends Pages {

    private static final String[] FIELDS = {"originCity", "originState", "originZip", "destinationCity", "destinationState", "destinationZip",
            "pickupDate", "deliveryDate", "tenderCode", "estimatedDeliveryDate"};

    @Override
    public String[] hosts() {
        return new String[]{"my.yrc.com"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        Shipment shipment = store.find(exchange.param("PRONumber"), "YRC");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><TRAILERHISTORY><SHIPMENT>");
        if (shipment == null) {
            xml.append("<returnMessage>PRO NUMBER NOT FOUND</returnMessage>");
        } else {
            xml.append("<returnMessage>SUCCESS</returnMessage><proNumber>").append(escape(shipment.number)).append("</proNumber>");
            for (String field : FIELDS) {
                xml.append('<').append(field).append('>').append(escape(shipment.detail(field))).append("</").append(field).append('>');
            }
            Shipment.Event newest = shipment.events().get(0);
            xml.append("<currentStatusMessage>").append(escape(shipment.status)).append("</currentStatusMessage><currentStatusDate>")
                    .append(escape(newest.date + " " + newest.time)).append("</currentStatusDate>");
        }
        exchange.send(200, "text/xml", xml.append("</SHIPMENT></TRAILERHISTORY>").toString());
    }
}
