/*
 * Tracks shipments for one carrier through a JSON endpoint. track creates and stores an async task
 * whose performRequest POSTs a JSON body containing the tracking code. getVelocityContext reads
 * the first object of the returned JSON array and passes the branches, payment, party names,
 * status, packaging and dates to inherited setters. Company metadata is set in the constructor
 * through inherited fields instead of overridden getters.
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
import java.text.DateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.velocity.VelocityContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class MetroKargo extends AbstractShippingCompany {

    /**
     * Holds the most recently started task; each track call replaces it.
     */
    protected MetroKargoAsynchTask metroKargoAsynchTask;

    class MetroKargoAsynchTask extends TrackingAsyncTask {

        MetroKargoAsynchTask(ShippingCompany shippingCompany, String trackingCode,
                HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) {
            super(shippingCompany, trackingCode, progressDisplay, httpClient, httpContext);
        }

        @Override
        protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
            VelocityContext velocityContext = super.getVelocityContext(responseFromServer);
            // Only element 0 is read. An empty array or any missing key makes org.json throw, and
            // that exception propagates out of getVelocityContext.
            JSONObject result = new JSONArray(responseFromServer).getJSONObject(0);
            setArrivalBranch(result, "al_sube");
            setPaymentType(result, "odeme");
            setReceiverName(result, "alici");
            setSenderName(result, "gonderen");

            String teslimDesc = result.getString("teslim_aciklama");
            String status = result.getString("teslim");
            // Status is the teslim value, followed by ", " and teslim_aciklama as joined by the
            // inherited helper.
            status = appendValueWithSeparator(status, teslimDesc, ", ");
            setStatus(status);

            String kg = result.getString("desi_kg");
            String adet = result.getString("adet");
            // For desi_kg "3" and adet "2" this gives "3 kg/desi, 2 adet".
            String packing = kg + " kg/desi, " + adet + " adet";
            setPackaging(packing);

            String shipmentDate = getDate(result.getString("tarih"));
            String deliveryDate = getDate(result.getString("teslim_tar"));
            this.setDeliveryDate(deliveryDate);
            this.setShipmentDate(shipmentDate);
            setDepartingBranch(result.getString("gon_sube"));
            return velocityContext;
        }

        // formats the milliseconds enclosed in parentheses of the date value
        private String getDate(String tarih) {
            // Reads the text between the first '(' and the last ')' as epoch milliseconds and
            // formats it in the default locale's short date and time style; x(1000)y parses to
            // 1000. Null or empty input gives "". Input without parentheses, or with anything
            // other than a long between them, throws inside the try and also gives "".
            try {
                String strDate;
                if (tarih != null && tarih.length() > 0) {
                    int start = tarih.indexOf('(');
                    int end = tarih.lastIndexOf(')');
                    String dateAndMs = tarih.substring(start + 1, end);
                    Date date = new Date(Long.parseLong(dateAndMs));
                    DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                    strDate = df.format(date);
                } else {
                    strDate = "";
                }

                return strDate;
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }

        @Override
        protected HttpResponse performRequest() throws URISyntaxException, IOException, InterruptedException {
            HttpPost request = getPostRequest();
            setContentTypeJSON(request);
            // The tracking number is placed in a single-quoted trackingCode field.
            String json = String.format("{'trackingCode':'%s' }", this.trackingNumber);
            request.setEntity(new StringEntity(json));
            setURL(request, "http://www.metrokargo.com/Home/CargoTracking");
            // Uses the HttpContext passed in from track.
            HttpResponse response = httpClient.execute(request, this.httpContext);
            return response;
        }
    }

    public MetroKargo() {
        // Eight-digit pattern, such as 12345678.
        this.tnPattern = "\\d{8}";
        this.cssFileName = "metro.css";
        this.id = 74;
        this.companyNameResourceId = R.string.metro;
        this.helpTextResourceId = R.string.kargo_numbarasi_formati_metro;
        this.companyLogoResourceId = R.drawable.metro;
    }

    @Override
    public HttpResponse track(String trackingNumber, String captcha, HttpClient httpClient,
            HttpContext httpContext, ProgressDisplay progressDisplay) throws TrackingException {
        this.metroKargoAsynchTask = new MetroKargoAsynchTask(this, trackingNumber, httpClient, httpContext, progressDisplay);
        // Runs with no arguments because the request details come from the task's fields. track
        // returns null, so results arrive only through the task.
        this.metroKargoAsynchTask.execute();
        return null;
    }
}
