/*
 * Tracks shipments for one carrier by scraping two HTML pages. track starts an async task whose
 * performRequest GETs the detail page. getVelocityContext first calls setDetails, which makes a
 * second, blocking GET to the results page and fills summary fields such as branch, estimated
 * delivery, delivery type and dates. It then parses the detail page's nested-table rows into the
 * context. The task uses the HttpClient and HttpContext passed to the base task.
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

public class Ontrac extends AbstractShippingCompany {

    public Ontrac() {
        // A capital C followed by fourteen digits, such as C12345678901234.
        tnPattern = "C\\d{14}";
        cssFileName = "ontrac.css";
        id = 37;
        companyNameResourceId = R.string.ontrac;
        companyLogoResourceId = R.drawable.ontrac;
    }

    /**
     * Holds the task started by the latest track call.
     */
    protected OntracAsyncTask ontracAsyncTask;

    /**
     * Static nested class, so it holds no reference to an Ontrac instance and works only with the
     * company passed to its constructor.
     */
    static class OntracAsyncTask extends TrackingAsyncTask {

        OntracAsyncTask(ShippingCompany shippingCompany, String trackingCode, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) {
            super(shippingCompany, trackingCode, progressDisplay, httpClient, httpContext);
        }

        @Override
        protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
            VelocityContext velocityContext = super.getVelocityContext(responseFromServer);

            Document document = Jsoup.parse(responseFromServer);
            // Selects the rows of a table nested four levels deep; a different layout gives an
            // empty selection.
            Elements table = document.select("table table table table tbody tr");

            // Runs before the rows are added, so the summary fields from the other page are set
            // first.
            setDetails();

            addToVelocityContext(table, 1, 1, -1, 0, 3, 2, -1);
            return velocityContext;
        }

        /**
         * Each setOnVelocityContext call reads one row index at column 1 of the results table, and
         * row 5 is never read. Any exception, from the network or the page, is swallowed. Fields
         * set before the failure remain and later ones stay unset; for example, a failure at row 7
         * leaves deliveryType with only the row 3 value.
         */
        private void setDetails() {
            try {
                HttpGet getRequest = getGetRequest();
                setContentTypeHtml(getRequest);
                // The x and y query values are fixed; only the tracking number varies.
                setURL(getRequest, String.format("https://www.ontrac.com/trackingres.asp?tracking_number=%s&x=16&y=14", trackingNumber));
                HttpResponse response = httpClient.execute(getRequest, this.httpContext);
                String responseFromServer = getRequestBodyAsString(response);
                Document document = Jsoup.parse(responseFromServer);
                Elements table = document.select("table table table table tbody tr");

                setOnVelocityContext(table, 1, "arrivalBranch", 1);
                setOnVelocityContext(table, 2, "estimatedDeliveryTime", 1);
                setOnVelocityContext(table, 3, "deliveryType", 1);

                // if delivered
                setOnVelocityContext(table, 4, "deliveryDate", 1);
                // skip signature
                setOnVelocityContext(table, 6, "shipmentDate", 1);
                String serviceCode = getValueForElement(table, 7, 1);
                String weight = getValueForElement(table, 8, 1);
                // The service code and then the weight are added to deliveryType, each after ", ".
                appendToField("deliveryType", serviceCode, ", ");
                appendToField("deliveryType", weight, ", ");
            } catch (Exception e) {
                // do nothing
            }
        }

        @Override
        protected HttpResponse performRequest() throws URISyntaxException, IOException {
            HttpGet getRequest = getGetRequest();
            setContentTypeHtml(getRequest);
            // This detail page is the main response whose rows getVelocityContext parses.
            setURL(getRequest, String.format("https://www.ontrac.com/trackingdetail.asp" +
                    "?tracking=%s", trackingNumber));
            return (httpClient.execute(getRequest, this.httpContext));
        }
    }

    @Override
    public HttpResponse track(String trackingNumber, String captcha, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) throws TrackingException {
        ontracAsyncTask = new OntracAsyncTask(this, trackingNumber, httpClient, httpContext, progressDisplay);
        ontracAsyncTask.execute();
        return null;
    }
}
