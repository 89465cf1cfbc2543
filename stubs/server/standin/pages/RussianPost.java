/*
 * Stand-in for Russian Post's operation history SOAP service (voh.russianpost.ru:8080): answers
 * OperationHistoryRequest for the envelope's Barcode with one ns2:historyRecord per event, oldest
 * first. The country the item comes from (details countryFrom and countryFromRU) is in every
 * record. An unknown barcode gets an empty history.
 */
package standin.pages;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class RussianPost extends Pages {

    private static final Pattern BARCODE = Pattern.compile("<ns1:Barcode>([^<]*)</ns1:Barcode>");

    @Override
    public String[] hosts() {
        return new String[]{"voh.russianpost.ru:8080"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        Matcher barcode = BARCODE.matcher(exchange.body);
        Shipment shipment = barcode.find() ? store.find(barcode.group(1), "RussianPost") : null;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
                + "<ns2:OperationHistoryData xmlns:ns2=\"http://russianpost.org/operationhistory/data\">");
        List<Shipment.Event> events = shipment == null ? List.of() : shipment.events();
        for (int i = events.size() - 1; i >= 0; i--) {
            Shipment.Event event = events.get(i);
            xml.append("<ns2:historyRecord><ns2:AddressParameters><ns2:OperationAddress><ns2:Description>").append(escape(event.location))
                    .append("</ns2:Description></ns2:OperationAddress><ns2:CountryFrom><ns2:NameRU>").append(escape(shipment.detail("countryFromRU")))
                    .append("</ns2:NameRU><ns2:NameEN>").append(escape(shipment.detail("countryFrom"))).append("</ns2:NameEN></ns2:CountryFrom></ns2:AddressParameters>")
                    .append("<ns2:ItemParameters><ns2:MailCtg><ns2:Name>").append(escape(shipment.detail("deliveryType"))).append("</ns2:Name></ns2:MailCtg></ns2:ItemParameters>")
                    .append("<ns2:OperationParameters><ns2:OperAttr><ns2:Name>").append(escape(event.operation)).append("</ns2:Name></ns2:OperAttr><ns2:OperDate>")
                    .append(escape(event.date + "T" + event.time + ".000+03:00")).append("</ns2:OperDate></ns2:OperationParameters>")
                    .append("<ns2:UserParameters><ns2:Sndr>").append(escape(shipment.detail("senderName"))).append("</ns2:Sndr></ns2:UserParameters></ns2:historyRecord>");
        }
        exchange.send(200, "text/xml", xml.append("</ns2:OperationHistoryData></S:Body></S:Envelope>").toString());
    }
}
