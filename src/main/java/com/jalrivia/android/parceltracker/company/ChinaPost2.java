package com.jalrivia.android.parceltracker.company;

import com.jalrivia.android.packagetracker.R;
import com.jalrivia.android.parceltracker.AbstractShippingCompany;
import com.jalrivia.android.parceltracker.CourierStatus;
import com.jalrivia.android.parceltracker.ProgressDisplay;
import com.jalrivia.android.parceltracker.ShipmentOperation;
import com.jalrivia.android.parceltracker.ShippingCompany;
import com.jalrivia.android.parceltracker.TrackingException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HttpContext;
import org.apache.velocity.VelocityContext;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

/**
 * The tracking page's address comes from CourierStatus.getChinaPostURL(). The page is fetched with
 * a GET of that address plus "?barcode=" and the number, and its events are the table rows with
 * date, location and operation cells, newest first. Locations may be postal codes.
 */
public class ChinaPost2 extends AbstractShippingCompany {

    /**
     * Two letters, nine digits and "CN".
     */
    public ChinaPost2() {
        tnPattern = "[A-Z]{2}\\d{9}CN";
        cssFileName = "china_post.css";
        id = 23;
        companyNameResourceId = R.string.china_post;
        helpTextResourceId = R.string.kargo_numbarasi_formati_china_post;
        companyLogoResourceId = R.drawable.china_post;
    }

    @Override
    public HttpResponse track(String trackingNumber, String captcha, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) throws TrackingException {
        // Returns null at once. Results arrive through the task.
        new TrackingAsyncTask(this, trackingNumber, httpClient, httpContext, progressDisplay, new CourierStatus(httpClient)).execute();
        return null;
    }

    /**
     * The nested class shadows the base task's name, so the base is referenced by its full name.
     */
    class TrackingAsyncTask extends com.jalrivia.android.parceltracker.TrackingAsyncTask {

        private final CourierStatus courierStatus;

        TrackingAsyncTask(ShippingCompany shippingCompany, String trackingNumber, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay, CourierStatus courierStatus) {
            super(shippingCompany, trackingNumber, progressDisplay, httpClient, httpContext);
            this.courierStatus = courierStatus;
        }

        /**
         * Rows with fewer than three cells (headers) are skipped; a page without event rows throws
         * TrackingException.
         */
        @Override
        protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
            VelocityContext velocityContext = super.getVelocityContext(responseFromServer);
            Elements operations = Jsoup.parse(responseFromServer).select("table tr");
            addToVelocityContext(operations, 0, 0, -1, 2, -1, 1, -1);
            checkThereExistAtLeastOneShipment(velocityContext);

            // Numeric locations are postal codes: replaced by their region when it is known.
            List<ShipmentOperation> movements = (List<ShipmentOperation>) velocityContext.get("operations");
            for (ShipmentOperation movement : movements) {
                try {
                    String city = ChinaPost.getCityFromZip(Integer.valueOf(movement.getLocation()));
                    if (city != null)
                        movement.setLocation(city);
                } catch (NumberFormatException ignore) {
                }
            }
            return velocityContext;
        }

        @Override
        protected HttpResponse performRequest() throws URISyntaxException, IOException {
            // Asked here, on the background thread, as getChinaPostURL waits for its response.
            String url = courierStatus.getChinaPostURL();
            if (url.length() == 0) {
                throw new TrackingException("Can not track:" + trackingNumber);
            }
            HttpGet getRequest = getGetRequest();
            setURL(getRequest, url + "?barcode=" + trackingNumber);
            return httpClient.execute(getRequest, httpContext);
        }
    }
}
