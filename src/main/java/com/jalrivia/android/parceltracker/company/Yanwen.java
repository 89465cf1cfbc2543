/*
 * Tracks shipments with a two-step page exchange: a GET of the tracking page collects its hidden
 * form fields, then a POST resubmits them with the tracking number. track creates and starts the
 * inner task, returns null, and keeps the task in a field that each call replaces. The task parses
 * the table inside the div whose id equals the tracking number. Header rows supply the arrival and
 * departing branches, and data rows become shipment operations.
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
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.protocol.HttpContext;
import org.apache.velocity.VelocityContext;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Yanwen extends AbstractShippingCompany {
    protected YanwenPostAsynchTask yanwenPostAsynchTask;
    public Yanwen() {
        // Two letters, nine digits and the literal suffix YW, e.g. AB123456789YW; the letters may
        // be either case, but YW must be upper case.
        tnPattern= "[a-zA-Z]{2}\\d{9}YW";
        cssFileName = "yanwen.css";
        id = 62;
        companyNameResourceId = R.string.yanwen;
        helpTextResourceId = R.string.kargo_numbarasi_formati_thailand_post;
        companyLogoResourceId = R.drawable.yanwen;
    }
    @Override
    public HttpResponse track(String trackingNumber, String captcha, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) throws TrackingException {
        yanwenPostAsynchTask = new YanwenPostAsynchTask(this, trackingNumber, httpClient, httpContext, progressDisplay);
        yanwenPostAsynchTask.execute();
        return null ;
    }

    class YanwenPostAsynchTask extends TrackingAsyncTask {

        YanwenPostAsynchTask(ShippingCompany shippingCompany, String trackingNumber, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) {
            super(shippingCompany, trackingNumber, progressDisplay,httpClient,httpContext);
        }

        @Override
        protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
            VelocityContext velocityContext = super.getVelocityContext(responseFromServer);
            Document document = Jsoup.parse(responseFromServer);
            // The tracking number is used directly as an element id, so only rows from that
            // number's block are read. When the block is absent the loop does nothing, and an
            // empty result is returned without an exception.
            Elements shipmentOperations = document.select("div#" + trackingNumber).select("table tr");
            Element shipmentOperation;
            for (int i = 0; i < shipmentOperations.size(); i++) {
                shipmentOperation = shipmentOperations.get(i);
                Elements thList = shipmentOperation.select("th");
                // Rows without th cells are data rows. Those with fewer than two td cells are
                // skipped, and the third ShipmentOperation value is left empty.
                if (thList.size()==0) {
                    Elements tdList = shipmentOperation.select("td");
                    if (tdList.size() > 1) {
                        String dateTime = tdList.get(0).text();
                        String operation = tdList.get(1).text();
                        addToVelocityContext(new ShipmentOperation(dateTime, operation, ""));
                    }
                } else {
                    // Header rows: the first carries the destination, the second the origin
                    if (thList.size()>1 && i==0) {
                        // Because i counts every selected row, these branches fire only when the
                        // header rows are the first and second rows of the whole selection; a
                        // header at any later index is ignored.
                        setArrivalBranch(thList.get(1).text());
                    }
                    if (thList.size()>1 && i==1) {
                        setDepartingBranch(thList.get(1).text());
                    }
                }
            }
            return velocityContext;
        }

        @Override
        protected HttpResponse performRequest() throws URISyntaxException, IOException {
            String url = "http://track.yw56.com.cn/en-US/" ;
            // The GET must come first, because its body holds the hidden fields the POST needs.
            // Both requests share httpContext, so state from the first reaches the second.
            HttpGet getRequest = getGetRequest();
            setURL(getRequest, url);
            HttpResponse response = httpClient.execute(getRequest, httpContext);
            String body = getRequestBodyAsString(response);
            HttpPost request = getPostRequest();
            setURL(request, url);
            Map<String,String> hiddenFormElements = getHiddenFormElements(body);
            // The hidden fields are added first, and the tracking number is then sent as a
            // separate InputTrackNumbers field.
            setFormFields(request, hiddenFormElements);
            setFormFields(request,"InputTrackNumbers",trackingNumber);
            response = httpClient.execute(request,httpContext);
            return response;
        }
    }
}
