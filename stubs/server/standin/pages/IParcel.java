/*
 * Stand-in for i-parcel's tracking page: a GET answered with a table of class "table" whose body
 * rows are the events, newest first (operation, date, city, location).
 */
package standin.pages;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class IParcel extends Pages {

    @Override
    public String[] hosts() {
        return new String[]{"tracking.i-parcel.com"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        Shipment shipment = store.find(exchange.param("trackingnumber"), "IParcel");
        StringBuilder html = new StringBuilder("<html><body>");
        if (shipment == null) {
            html.append("<p>No tracking information was found for this number.</p>");
        } else {
            html.append("<table class=\"table\"><thead><tr><td>Status</td><td>Date</td><td>City</td><td>Location</td></tr></thead><tbody>");
            for (Shipment.Event event : shipment.events()) {
                html.append("<tr><td>").append(escape(event.operation)).append("</td><td>").append(escape(event.date + " " + event.time))
                        .append("</td><td>").append(escape(event.city)).append("</td><td>").append(escape(event.location)).append("</td></tr>");
            }
            html.append("</tbody></table>");
        }
        exchange.html(html.append("</body></html>").toString());
    }
}
