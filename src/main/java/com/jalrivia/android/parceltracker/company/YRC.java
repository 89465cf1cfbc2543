/*
 * Tracks shipments with a form POST that asks for an XML-style reply, then maps the first SHIPMENT
 * record onto the shared tracking fields. track builds the inner task, starts it and returns null,
 * so callers get nothing from the return value itself. The task's performRequest sends the number
 * as a PRONumber form field. getVelocityContext reads origin, destination, dates, tender code and
 * current status from that reply. Any reply without a SHIPMENT whose returnMessage is SUCCESS ends
 * in a TrackingException.
 */
package com.jalrivia.android.parceltracker.company;

import com.jalrivia.android.packagetracker.R;
import com.jalrivia.android.parceltracker.AbstractShippingCompany;
import com.jalrivia.android.parceltracker.ProgressDisplay;
import com.jalrivia.android.parceltracker.ShippingCompany;
import com.jalrivia.android.parceltracker.TrackingException;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.protocol.HttpContext;
import org.apache.velocity.VelocityContext;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class YRC extends AbstractShippingCompany {
    @Override
    public HttpResponse track(String trackingNumber, String captcha, HttpClient httpClient, HttpContext httpContext,
                              ProgressDisplay progressDisplay) throws TrackingException {
        // A new task is built on each call, so every tracking request runs with its own task
        // instance and fields.
        TrackingAsyncTask trackingAsyncTask = new TrackingAsyncTask(this,trackingNumber, httpClient,
               httpContext,progressDisplay);
        trackingAsyncTask.execute();
        return null ;
    }

    public YRC() {
        // Accepts ten or more digits with no upper bound, so a 10-digit or a 14-digit number both
        // match and any letter fails.
        tnPattern = "\\d{10,}";
        cssFileName="yrc.css";
        id = 78;
        companyNameResourceId = R.string.yrc;
        companyLogoResourceId= R.drawable.yrc;
    }
    /**
     * This task reuses its superclass's simple name but extends the shared base task. It calls the
     * three-argument base constructor, so it keeps the client and context in its own fields for
     * performRequest.
     */
    class TrackingAsyncTask extends com.jalrivia.android.parceltracker.TrackingAsyncTask {
        private HttpClient httpClient;
        private final HttpContext httpContext;

        TrackingAsyncTask(ShippingCompany shippingCompany, String trackingNumber, HttpClient httpClient,
                          HttpContext httpContext, ProgressDisplay progressDisplay) {
            super(shippingCompany,trackingNumber,progressDisplay);
            this.httpClient = httpClient;
            this.httpContext = httpContext;
        }

        @Override
        protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
            VelocityContext velocityContext = super.getVelocityContext(responseFromServer);
            Document document = Jsoup.parse(responseFromServer);
            Elements operations = document.select("SHIPMENT");
            // Only the first SHIPMENT element is read and later ones are ignored; with none,
            // control falls through to the exception at the end.
            if(operations.size()>0) {
                Element info = operations.get(0);
                String returnMessage = info.select("returnMessage").text();
                // Jsoup's text() gives an empty string rather than null for absent tags, so a
                // missing returnMessage fails the equality test and leads to the exception below.
                if(returnMessage!= null && returnMessage.equals("SUCCESS")) {
                    String originCity = info.select("originCity").text();
                    String originState = info.select("originState").text();
                    String originZip = info.select("originZip").text();
                    // City, state and zip are folded in two appendValue steps: city with state
                    // first, then that result with zip.
                    String originLocation = appendValue(originCity, originState);
                    originLocation = appendValue(originLocation, originZip);
                    setDepartingBranch(originLocation);

                    String destinationCity = info.select("destinationCity").text();
                    String destinationState = info.select("destinationState").text();
                    String destinationZip = info.select("destinationZip").text();
                    String destinationLocation = appendValue(destinationCity, destinationState);
                    destinationLocation = appendValue(destinationLocation, destinationZip);
                    setArrivalBranch(destinationLocation);


                    String shipmentDate = info.select("pickupDate").text();
                    setShipmentDate(shipmentDate);

                    String deliveryDate = info.select("deliveryDate").text();
                    setDeliveryDate(deliveryDate);

                    // The reply's tenderCode is what gets stored as the signature name.
                    String tenderCode = info.select("tenderCode").text();
                    setSignatureName(tenderCode);

                    String estimatedDeliveryDate = info.select("estimatedDeliveryDate").text();
                    setEstimatedDeliveryDate(estimatedDeliveryDate);

                    String status = info.select("currentStatusMessage").text();
                    String statusDate = info.select("currentStatusDate").text();
                    // The status date is appended to the status message, so both appear in one
                    // status value.
                    status = appendValue(status,statusDate);
                    setStatus(status);
                    return velocityContext;
                }
            }
            // Reached both when no SHIPMENT exists and when returnMessage is not SUCCESS, so the
            // message does not tell those cases apart.
            throw new TrackingException("Can not track:" + trackingNumber);
        }

        @Override
        protected HttpResponse performRequest() throws URISyntaxException, IOException {
            HttpPost request = getPostRequest();
            setContentTypeFormURLEncoded(request);
            // Two pairs are posted: the tracking number under PRONumber, and xml set to Y. The
            // reply is then read by tag names such as SHIPMENT and returnMessage.
            setFormFields(request,"PRONumber",trackingNumber,"xml","Y");
            setURL(request,"http://my.yrc.com/dynamic/national/servlet?CONTROLLER="  +
                    "com.rdwy.ec.rextracking.http.controller.PublicTrailerHistoryAPIController");
            // The caller's context is passed on, so this request shares whatever state that
            // context carries.
            HttpResponse response = httpClient.execute(request,httpContext);
            return response;
        }
    }

}
