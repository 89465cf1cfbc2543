/*
 * Tracks FedEx UK consignments by fetching the public QuickTrack page for a number and scraping it
 * with Jsoup. track starts a FedexTrackingAsyncTask and returns null at once. The task's
 * performRequest sends a GET to the address getMoreInfoLink builds. Its getVelocityContext reads
 * labelled spans into the shipment fields and the details table into ShipmentOperation rows stored
 * under "operations". The constructor sets the values AbstractShippingCompany works from: an
 * 11-digit number pattern, the style sheet, id 76, and the name and logo resources.
 */
package com.jalrivia.android.parceltracker.company;

import com.jalrivia.android.packagetracker.R;
import com.jalrivia.android.parceltracker.AbstractShippingCompany;
import com.jalrivia.android.parceltracker.ProgressDisplay;
import com.jalrivia.android.parceltracker.ShipmentOperation;
import com.jalrivia.android.parceltracker.ShippingCompany;
import com.jalrivia.android.parceltracker.TrackingAsyncTask;
import com.jalrivia.android.parceltracker.TrackingException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HttpContext;
import org.apache.velocity.VelocityContext;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FedexUK extends AbstractShippingCompany{


    @Override
    public String getMoreInfoLink(String trackingCode) {
        // The tracking code is appended as given, so the page the user opens and the page the task
        // scrapes are the same address.
        return "https://www.fedexuk.net/accounts/QuickTrack.aspx?consignment=" + trackingCode;
    }

    @Override
    public HttpResponse track(String trackingNo, String captcha, HttpClient client,
                              HttpContext httpContext, ProgressDisplay progressDisplay) throws TrackingException {
        FedexTrackingAsyncTask task = new FedexTrackingAsyncTask(this, trackingNo, client, httpContext, progressDisplay);
        task.execute();
        // Returns null right after starting the task, so the caller gets no response object from
        // this method.
        return null;
    }

    public FedexUK() {
        tnPattern = "\\d{11}";
        cssFileName = "fedex.css";
        id = 76;
        companyNameResourceId = R.string.fedexKargoUK;
        companyLogoResourceId = R.drawable.fedexkargo;
    }

    /**
     * It is an inner class so that performRequest can reach FedexUK.this.getMoreInfoLink. It uses
     * the three-argument TrackingAsyncTask constructor, so it keeps its own client and context for
     * performRequest.
     */
    class FedexTrackingAsyncTask extends TrackingAsyncTask {

        private HttpClient httpClient;
        private final HttpContext httpContext;


        FedexTrackingAsyncTask(ShippingCompany company, String trackingNo, HttpClient client, HttpContext httpContext,
                               ProgressDisplay progressDisplay) {
            super(company, trackingNo, progressDisplay);
            this.httpClient = client;
            this.httpContext = httpContext;
        }

        @Override
        protected VelocityContext getVelocityContext(String response) throws Exception {
            VelocityContext ctx = super.getVelocityContext(response);
            Document doc = Jsoup.parse(response);


            // Any match of the not-found marker ends parsing with a TrackingException before any
            // shipment field is set.
            Elements noneFoundElems = doc.select("#ctl00_cphPage_connotfound");
            if (noneFoundElems.size() > 0) {
                throw new TrackingException("Can not find tracking number:" + trackingNumber);
            }
            Elements shipmentDate = doc.select("#ctl00_cphPage_lblCollectionDate");
            // Elements.text() gives an empty string when nothing matches the id, so a missing
            // label becomes an empty value rather than an error.
            setShipmentDate(shipmentDate.text());

            Elements packagingType = doc.select("#ctl00_cphPage_lblService");
            setDeliveryType(packagingType.text());

            Elements signedName = doc.select("#ctl00_cphPage_lblSignatoryName");
            setSignatureName(signedName.text());

            Elements statusElement = doc.select("#ctl00_cphPage_lblStatus");
            setStatus(statusElement.text());

            Elements packageCount = doc.select("#ctl00_cphPage_lblNoItems");
            setPackaging(appendValue(packageCount.text(), "items"));


            Elements shipmentOperationElems = doc.select("#ctl00_cphPage_TrackingDetailsTable tbody tr");

            List<ShipmentOperation> operations = new ArrayList<ShipmentOperation>(shipmentOperationElems.size());

            // Rows with a blank date cell take the last non-blank date above them; dates "D1", "",
            // "D2" become "D1", "D1", "D2".
            String lastDate = "";

            //The first row is skipped
            for (int i=1; i < shipmentOperationElems.size(); i++) {
                Element elem = shipmentOperationElems.get(i);
                Elements columns = elem.select("td");

                // The row needs at least four cells to be read; rows with fewer cells are dropped
                // without notice.
                if (columns.size() > 3) {

                    String date = columns.get(0).text();

                    if (date.length() == 0) {
                        date = lastDate;
                    }
                    else {
                        lastDate = date;
                    }

                    String time = columns.get(1).text();

                    // "N/A" becomes empty, so the operation's time text is the date followed by
                    // one trailing space, e.g. "D1 ".
                    if (time.equals("N/A") ) {
                        time = "";
                    }

                    String action = columns.get(2).text();
                    String location = columns.get(3).text();
                    ShipmentOperation operation = new ShipmentOperation(date + " " + time, action, location);

                    // Only locations with a link, other than "Stoke" and those containing "Hub", get
                    // ", UK" appended (URL-encoded) to it. The rest get a null link.
                    if (operation.locationLink != null && !location.equals("Stoke") && !location.contains("Hub")){
                        // URLEncoder form-encodes the suffix, so ", UK" is appended as "%2C+UK".
                        operation.locationLink += URLEncoder.encode(", UK");
                    } else {
                        operation.locationLink = null;
                    }

                    operations.add(operation);
                }

            }
            // Operations keep the table's order; if no row passes the cell check, the list is
            // empty.
            ctx.put("operations", operations);

            return ctx;
        }

        @Override
        protected HttpResponse performRequest() throws URISyntaxException, IOException {
            HttpGet request = getGetRequest();
            setContentTypeHtml(request);
            setURL(request, FedexUK.this.getMoreInfoLink(trackingNumber));

            return httpClient.execute(request, httpContext);
        }
    }
}
