/*
 * Tracks postal items by scraping one HTML page. track starts an async task, and performRequest
 * issues a GET with the tracking number in the query. getVelocityContext selects the rows of the
 * .archive table and passes them, with fixed column positions, to the inherited
 * addToVelocityContext.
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HttpContext;
import org.apache.velocity.VelocityContext;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class PHLPost extends AbstractShippingCompany {

    public PHLPost() {
        // Two letters, nine digits, then PH, such as AB123456789PH.
        tnPattern = "[a-zA-Z]{2}\\d{9}PH";
        cssFileName = "phlpost.css";
        id = 35;
        companyNameResourceId = R.string.phlpost;
        companyLogoResourceId = R.drawable.phlpost;
    }

    /**
     * Holds the task started by the latest track call.
     */
    protected PHLPostAsyncTask phlPostAsyncTask;

    static class PHLPostAsyncTask extends TrackingAsyncTask {

        PHLPostAsyncTask(ShippingCompany shippingCompany, String trackingCode, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) {
            super(shippingCompany, trackingCode, progressDisplay, httpClient, httpContext);
        }

        @Override
        protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
            VelocityContext velocityContext = super.getVelocityContext(responseFromServer);

            Document document = Jsoup.parse(responseFromServer);
            Elements archiveTable = document.select(".archive tr");

            addToVelocityContext(archiveTable, -1, 0, -1, 1, 2, 3, -1);
            return velocityContext;
        }

        @Override
        protected HttpResponse performRequest() throws URISyntaxException, IOException {
            // Built with new HttpGet and setHeaderParametersStatic rather than getGetRequest, so
            // its headers come from that helper.
            HttpGet getRequest = new HttpGet();
            setHeaderParametersStatic(getRequest);
            // image.x and image.y are fixed coordinates sent with the number, the way a browser
            // submits an image button.
            setURL(getRequest, String.format("http://tnt.phlpost.gov.ph/index.asp?i=%s&image.x=50&image.y=2", trackingNumber));
            return (httpClient.execute(getRequest, this.httpContext));
        }
    }

    @Override
    public HttpResponse track(String trackingNumber, String captcha, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) throws TrackingException {
        phlPostAsyncTask = new PHLPostAsyncTask(this, trackingNumber, httpClient, httpContext, progressDisplay);
        phlPostAsyncTask.execute();
        // Returns null; results arrive through the task.
        return null;
    }
}
