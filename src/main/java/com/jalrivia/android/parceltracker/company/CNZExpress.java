/*
 * Tracks CNZ Express shipments by posting the number in a TrackNums form field and reading rows
 * from the tracking-history table of the reply. track starts the task and returns null. The static
 * nested task passes the client and context to the base constructor and uses the inherited fields
 * in performRequest.
 */
package com.jalrivia.android.parceltracker.company;

import com.jalrivia.android.packagetracker.R;
import com.jalrivia.android.parceltracker.AbstractShippingCompany;
import com.jalrivia.android.parceltracker.ProgressDisplay;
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
import org.jsoup.select.Elements;

public class CNZExpress extends AbstractShippingCompany {

    public CNZExpress() {
        // Exactly eleven digits, such as "12345678901".
        tnPattern = "\\d{11}";
        cssFileName = "cnzexpress.css";
        id = 106;
        companyNameResourceId = R.string.cnz_express;
        companyLogoResourceId = R.drawable.cnz_express;
    }

    @Override
    public HttpResponse track(String trackingNumber, String captcha, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) throws TrackingException {
        CNZExpressAsyncTask cnzExpressAsyncTask = new CNZExpressAsyncTask(this,trackingNumber,httpClient,httpContext,progressDisplay);
        cnzExpressAsyncTask.execute();
        return null;
    }

    static class CNZExpressAsyncTask extends TrackingAsyncTask {
        CNZExpressAsyncTask(ShippingCompany shippingCompany, String trackingNumber, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) {
            super(shippingCompany, trackingNumber, progressDisplay, httpClient, httpContext);
        }

        @Override
        protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
            VelocityContext vc = super.getVelocityContext(responseFromServer);
            Document document = Jsoup.parse(responseFromServer);
            // Only body rows of tables inside div.tracking-history count; when none are found the
            // context comes back without events, since nothing here throws on an empty result.
            Elements eventsTable = document.select("div.tracking-history table tbody tr");

            addToVelocityContext(eventsTable, 0, 0, -1, 2, -1, 1, -1);
            return vc;
        }

        @Override
        protected HttpResponse performRequest() throws URISyntaxException, IOException {
            HttpPost postRequest = getPostRequest();
            String url = "http://www.cnzexpress.com/track.php";
            setURL(postRequest, url);
            // The form has a single field, TrackNums, holding the tracking number as given.
            setFormFields(postRequest, "TrackNums", trackingNumber);
            return httpClient.execute(postRequest, httpContext);
        }
    }
}
