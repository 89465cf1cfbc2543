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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HttpContext;
import org.apache.velocity.VelocityContext;
import org.json.JSONObject;

/**
 * Tracks with one GET of Canada Post's JSON detail for the number. The answer is an object with
 * "status", "expectedDeliveryDate" and an "events" array, newest first, of objects with "date",
 * "time", "description", "site" and "province".
 */
public class CanadianPost extends AbstractShippingCompany {

    /**
     * 16 digits, or two letters, nine digits and "CA".
     */
    public CanadianPost() {
        tnPattern = "\\d{16}|[A-Z]{2}\\d{9}CA";
        cssFileName = "canada_post.css";
        id = 24;
        companyNameResourceId = R.string.canada_post;
        helpTextResourceId = R.string.kargo_numbarasi_formati_canada_post;
        companyLogoResourceId = R.drawable.canada_post;
    }

    @Override
    public HttpResponse track(String trackingNumber, String captcha, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) throws TrackingException {
        // Returns null at once. Results arrive through the task.
        new TrackingAsyncTask(this, trackingNumber, httpClient, httpContext, progressDisplay).execute();
        return null;
    }

    /**
     * The nested class shadows the base task's name, so the base is referenced by its full name.
     */
    class TrackingAsyncTask extends com.jalrivia.android.parceltracker.TrackingAsyncTask {

        TrackingAsyncTask(ShippingCompany shippingCompany, String trackingNumber, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) {
            super(shippingCompany, trackingNumber, progressDisplay, httpClient, httpContext);
        }

        /**
         * A reply without events (an unknown number) throws TrackingException.
         */
        @Override
        protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
            VelocityContext velocityContext = super.getVelocityContext(responseFromServer);
            JSONObject detail = new JSONObject(responseFromServer);
            setStatus(detail, "status");
            setEstimatedDeliveryDate(detail, "expectedDeliveryDate");
            // The location is shown as "site / province".
            addToVelocityContext(detail.optJSONArray("events"), 0, "date", "time", "description", null, "province", "site");
            checkThereExistAtLeastOneShipment(velocityContext);
            return velocityContext;
        }

        @Override
        protected HttpResponse performRequest() throws URISyntaxException, IOException {
            HttpGet getRequest = getGetRequest();
            setURL(getRequest, String.format("https://www.canadapost-postescanada.ca/track-reperage/rs/track/json/package/%s/detail", trackingNumber));
            return httpClient.execute(getRequest, httpContext);
        }
    }
}
