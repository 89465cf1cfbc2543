/*
 * Stand-in for Yuntrack's waybill detail: a POST answered with a list whose items each hold one
 * event, newest first (time, message); an unknown number gets an empty list.
 */
package standin.pages;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class Yuntrack extends Pages {

    @Override
    public String[] hosts() {
        return new String[]{"www.yuntrack.com"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        Shipment shipment = store.find(exchange.param("WayBillNumber"), "Yuntrack");
        StringBuilder html = new StringBuilder("<html><body><div class=\"T_item\"><ul>");
        if (shipment != null) {
            for (Shipment.Event event : shipment.events()) {
                html.append("<li><div><span class=\"wd_time\">").append(escape(event.date + " " + event.time))
                        .append("</span> <span class=\"wd_message\">").append(escape(event.operation)).append("</span></div></li>");
            }
        }
        exchange.html(html.append("</ul></div></body></html>").toString());
    }
}
