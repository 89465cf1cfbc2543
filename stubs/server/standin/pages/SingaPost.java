/*
 * Stand-in for SingPost's item tracking service (prdesb1.singpost.com/ma/GetItemTrackingDetails),
 * asked by SingaPost and SpeedPost: the XML request's TrackingNumber gets its ItemTrackingDetail
 * with the delivery status details, newest first ("-" for no location). An unknown number gets
 * TrackingNumberFound false.
 */
package standin.pages;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class SingaPost extends Pages {

    private static final Pattern NUMBER = Pattern.compile("<TrackingNumber>([^<]*)</TrackingNumber>");

    @Override
    public String[] hosts() {
        return new String[]{"prdesb1.singpost.com"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        Matcher matcher = NUMBER.matcher(exchange.body);
        String number = matcher.find() ? matcher.group(1) : "";
        Shipment shipment = store.find(number, "SingaPost", "SpeedPost");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ItemTrackingDetailsResponse xmlns=\"http://singpost.com/paw/ns\">"
                + "<Status><Code>0</Code></Status><ItemsTrackingDetailList><ItemTrackingDetail><TrackingNumber>")
                .append(escape(number)).append("</TrackingNumber><TrackingNumberFound>").append(shipment != null).append("</TrackingNumberFound>");
        if (shipment != null) {
            xml.append("<PostingDate>").append(escape(shipment.detail("postingDate"))).append("</PostingDate><ItemType>").append(escape(shipment.detail("itemType")))
                    .append("</ItemType><Weight>").append(escape(shipment.detail("weight"))).append("</Weight><InsuredValue>")
                    .append(escape(shipment.detail("insuredValue"))).append("</InsuredValue><DeliveryStatusDetails>");
            for (Shipment.Event event : shipment.events()) {
                xml.append("<DeliveryStatusDetail><Date>").append(escape(event.date + "T" + event.time)).append("</Date><StatusDescription>")
                        .append(escape(event.operation)).append("</StatusDescription><Details></Details><Location>")
                        .append(event.location.isEmpty() ? "-" : escape(event.location)).append("</Location></DeliveryStatusDetail>");
            }
            xml.append("</DeliveryStatusDetails>");
        }
        exchange.send(200, "application/xml", xml.append("</ItemTrackingDetail></ItemsTrackingDetailList></ItemTrackingDetailsResponse>").toString());
    }
}
