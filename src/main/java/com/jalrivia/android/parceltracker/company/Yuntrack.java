/*
 * Tracks shipments by posting the waybill number to a detail page and turning each listed event
 * into a shipment operation. track starts a new inner task and returns null. The task's
 * performRequest sends the number, and getVelocityContext reads every event block in page order. A
 * page with no event blocks is treated as an unknown number and raises a TrackingException.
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

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.protocol.HttpContext;
import org.apache.velocity.VelocityContext;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Yuntrack extends AbstractShippingCompany {

    protected YuntrackAsyncTask yuntrackAsyncTask;
    public Yuntrack() {
        // Exactly eleven digits, e.g. 12345678901; ten or twelve digits do not match.
        tnPattern = "\\d{11}";
        cssFileName= "yuntrack.css";
        id = 103;
        companyNameResourceId = R.string.yuntrack;
        companyLogoResourceId = R.drawable.yuntrack;
    }
    @Override
    public HttpResponse track(String trackingNumber, String captcha, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) throws TrackingException {
        yuntrackAsyncTask = new YuntrackAsyncTask(this, trackingNumber, httpClient, httpContext, progressDisplay);
        yuntrackAsyncTask.execute();
        return null;
    }

    /**
     * Declared static, so the task holds no hidden reference to the enclosing company object
     * beyond what its constructor receives.
     */
    static class YuntrackAsyncTask extends TrackingAsyncTask {

        YuntrackAsyncTask(ShippingCompany shippingCompany, String trackingNumber, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) {
            super(shippingCompany, trackingNumber, progressDisplay,httpClient,httpContext);
        }

        @Override
        protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
            VelocityContext velocityContext = super.getVelocityContext(responseFromServer);
            Document document = Jsoup.parse(responseFromServer);
            // Each matched div is a direct child of a list item under a T_item block, and each one
            // yields exactly one event.
            Elements archiveTable = document.select("div.T_item ul li > div") ;
            // An empty match means the page listed no events, and that is reported as an invalid
            // number rather than returned as an empty history.
            if(archiveTable.size()<=0) {
                throw new TrackingException ( "Invalid Tracking Number:"+trackingNumber) ;
            }
            for(Element element : archiveTable) {
                String message = cleanText(element.select("span.wd_message").text()) ;
                String time = cleanText(element.select("span.wd_time").text()) ;
                // Time goes first and message second, with an empty third value, the same
                // date-then-description order the Yanwen task uses.
                addToVelocityContext(new ShipmentOperation(time,message,""));
            }
            return velocityContext;
        }

        @Override
        protected HttpResponse performRequest() throws URISyntaxException, IOException {
            HttpPost postRequest = getPostRequest();
            // The waybill number is the only form field sent.
            setFormFields(postRequest,"WayBillNumber",trackingNumber);
            setURL(postRequest,"http://www.yuntrack.com/track/detail") ;
            HttpResponse response = httpClient.execute(postRequest,httpContext);
            return response;
        }
    }
}
