/*
 * Tracks Blue Dart shipments by posting the number as an airway bill query form and reading the
 * event rows of the reply. The nested task shares the base task's simple name, so inside this file
 * TrackingAsyncTask means the nested class and the base is written out in full. track only starts
 * the task and returns null.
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
import org.jsoup.select.Elements;

public class BlueDart extends AbstractShippingCompany {
    public BlueDart() {
        // Exactly eleven digits, such as "12345678901".
        tnPattern = "\\d{11}";
        cssFileName = "blue_dart.css";
        id = 79;
        companyNameResourceId = R.string.blueDart;
        companyLogoResourceId = R.drawable.blue_dart;
    }

    @Override
    public HttpResponse track(String trackingNumber, String captcha, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) throws TrackingException {
        TrackingAsyncTask trackingAsyncTask = new TrackingAsyncTask(this, trackingNumber, httpClient, httpContext, progressDisplay);
        trackingAsyncTask.execute();
        return null;
    }

    /**
     * Keeps its own client and context because it calls the base constructor that does not take
     * them.
     */
    class TrackingAsyncTask extends com.jalrivia.android.parceltracker.TrackingAsyncTask {

        private HttpClient httpClient;
        private final HttpContext httpContext;

        TrackingAsyncTask(ShippingCompany shippingCompany, String trackingNumber, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) {
            super(shippingCompany, trackingNumber, progressDisplay);
            this.httpClient = httpClient;
            this.httpContext = httpContext;
        }

        @Override
        protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
            VelocityContext vc = super.getVelocityContext(responseFromServer);
            Document doc = Jsoup.parse(responseFromServer);
            // Event rows are the table rows whose bgcolor attribute is WHITE; every other row is
            // skipped.
            Elements operations = doc.select("table tr[bgcolor=WHITE]");

            addToVelocityContext(operations, 3, 2, 3, 1, -1, 0, -1);

            // The context is returned only after this base check on what was collected.
            checkThereExistAtLeastOneShipment(vc);
            return vc;
        }

        @Override
        protected HttpResponse performRequest() throws URISyntaxException, IOException {
            HttpPost post = getPostRequest();
            // The form is URL-encoded; numbers carries the tracking number and the other three
            // fields are fixed values sent with it.
            setContentTypeFormURLEncoded(post);
            setFormFields(post, "numbers", trackingNumber, "handler", "tnt", "action", "awbquery", "awb", "awb");
            setURL(post,"https://www.bluedart.com/servlet/RoutingServlet");
            HttpResponse response = httpClient.execute(post, httpContext);
            return response;
        }
    }
}
