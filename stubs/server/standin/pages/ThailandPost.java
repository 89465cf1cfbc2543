/*
 * Stand-in for Thailand Post's SOAP tracking service (track.thailandpost.co.th/ttspsw): answers
 * GetItemsXML for the envelope's Barcodes with the item list as escaped XML text inside
 * GetItemsXMLResult, one Item per event, oldest first. An unknown barcode gets an empty list.
 */
package standin.pages;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class ThailandPost extends Pages {

    private static final Pattern BARCODES = Pattern.compile("<Barcodes[^>]*>([^<]*)</Barcodes>");

    @Override
    public String[] hosts() {
        return new String[]{"track.thailandpost.co.th"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        Matcher barcodes = BARCODES.matcher(exchange.body);
        Shipment shipment = barcodes.find() ? store.find(barcodes.group(1), "ThailandPost") : null;
        StringBuilder items = new StringBuilder("<ItemsData><Items>");
        List<Shipment.Event> events = shipment == null ? List.of() : shipment.events();
        for (int i = events.size() - 1; i >= 0; i--) {
            Shipment.Event event = events.get(i);
            items.append("<Item><Barcode>").append(escape(shipment.number)).append("</Barcode><DateTime>").append(escape(event.date + " " + event.time))
                    .append("</DateTime><Location>").append(escape(event.location)).append("</Location><StatusName>").append(escape(event.operation))
                    .append("</StatusName></Item>");
        }
        items.append("</Items></ItemsData>");
        exchange.send(200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<GetItemsXMLResponse xmlns=\"http://tempuri.org/\"><GetItemsXMLResult>" + escape(items.toString())
                + "</GetItemsXMLResult></GetItemsXMLResponse></soap:Body></soap:Envelope>");
    }
}
