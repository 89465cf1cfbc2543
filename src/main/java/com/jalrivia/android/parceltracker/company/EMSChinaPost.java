/*
 * Tracks EMS China Post items that need a captcha. getCaptchaURL gives the image address, and
 * track hands the upper-cased number and the captcha to a background task. The task posts them as
 * a form and parses the returned HTML result table with Jsoup into operations and a status for the
 * template. track returns null because the result arrives through the task, and most other
 * overrides return fixed values for this company.
 */
package com.jalrivia.android.parceltracker.company;

import android.content.res.Resources;

import com.jalrivia.android.packagetracker.R;
import com.jalrivia.android.parceltracker.AbstractShippingCompany;
import com.jalrivia.android.parceltracker.ProgressDisplay;
import com.jalrivia.android.parceltracker.ShipmentOperation;
import com.jalrivia.android.parceltracker.ShippingCompany;
import com.jalrivia.android.parceltracker.TrackingAsyncTask;
import com.jalrivia.android.parceltracker.TrackingException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.velocity.VelocityContext;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class EMSChinaPost extends AbstractShippingCompany {

    protected ChinaPostTrackingAsyncTask chinaPostAsyncTask;

    @Override
    public TRACKING_NUMBER_MATCH isMatch(String trackingNumber) {
        // Upper-casing with Locale.ENGLISH lets lower-case input match and avoids locale-specific
        // case rules such as the Turkish dotted I. For example, "ea123456789cn" becomes
        // "EA123456789CN" and is an exact match; this method never returns a prefix match.
        String regEx = "E[A-Z]\\d{9}CN";
        return trackingNumber.toUpperCase(Locale.ENGLISH).matches(regEx) ?
                TRACKING_NUMBER_MATCH.EXACT_MATCH :
                TRACKING_NUMBER_MATCH.DOES_NOT_MATCH;
    }

    @Override
    public int getCompanyLogo(Resources resource) {
        return R.drawable.ems;
    }

    @Override
    public String getCaptchaURL(String trackingNumber, ProgressDisplay progressDisplay) {
        // Fixed address of the captcha image; the captcha argument later given to track is posted
        // as checkCode.
        return "http://www.ems.com.cn/ems/rand";
    }

    @Override
    public String getCompanyName(Resources resources) {
        return resources.getString(R.string.ems_china_post);
    }

    @Override
    public HttpResponse track(String trackingNumber, String captcha, HttpClient httpClient,
                              HttpContext httpContext, ProgressDisplay progressDisplay) throws TrackingException{
        // The number is upper-cased the same way isMatch does before it is sent.
        chinaPostAsyncTask = new ChinaPostTrackingAsyncTask(this, trackingNumber.toUpperCase(Locale.ENGLISH),
                                                            captcha, httpClient, httpContext, progressDisplay);
        // performRequest sets this same address on its request itself.
        chinaPostAsyncTask.execute("http://www.ems.com.cn/ems/order/singleQuery_e");
        return null;
    }

    @Override
    public String getHtmlResponseEncoding() {
        return "UTF-8";
    }

    @Override
    public String getHeaderImageName() {
        return null;
    }

    @Override
    public String getCSSFileName() {
        return "emschina.css";
    }

    @Override
    public String getMoreInfoLink(String trackingNumber) {
        return "http://www.ems.com.cn/english.html";
    }

    @Override
    public int getId() {
        return 17;
    }

    @Override
    public String getHelpText(Resources resources){
        return resources.getString(R.string.kargo_numbarasi_formati_ems_china_post);
    }

    class ChinaPostTrackingAsyncTask extends TrackingAsyncTask {
        private final String captcha;
        private final HttpContext httpContext;
        private String trackingNumber;
        private HttpClient httpClient;

        ChinaPostTrackingAsyncTask(ShippingCompany shippingCompany, String trackingNumber,
                                   String captcha,HttpClient httpClient,
                                   HttpContext httpContext, ProgressDisplay progressDisplay) {
            // Only the company, number and display go to the base constructor, so the task keeps
            // its own copies of the number, captcha, client and context for performRequest and the
            // error message.
            super(shippingCompany, trackingNumber, progressDisplay);
            this.trackingNumber = trackingNumber;
            this.captcha = captcha;
            this.httpClient = httpClient;
            this.httpContext = httpContext;
        }

        @Override
        protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
            VelocityContext velocityContext = super.getVelocityContext(responseFromServer);
            // The template receives hideDetails as true; only operations and status are filled
            // below.
            velocityContext.put("hideDetails", true);

            String resultTableSelector = "div.mailnum_result_box > table";
            Document doc = Jsoup.parse(responseFromServer);
            // Takes the body rows of the table directly inside div.mailnum_result_box. Each row
            // must have at least three cells, in the order date, location and operation, or get
            // throws.
            Elements operationRows = doc.select(resultTableSelector).select("tbody tr");
            List<ShipmentOperation> shipmentOperationList = new ArrayList<ShipmentOperation>(operationRows.size());
            for (int i = 0; i < operationRows.size(); i++) {
                Elements tdList = operationRows.get(i).select("td");
                String date = tdList.get(0).text();
                String location = tdList.get(1).text();
                String operation = tdList.get(2).text();
                // ShipmentOperation takes date, operation and location, an order different from
                // the cells.
                ShipmentOperation shipmentOperation = new ShipmentOperation(date, operation, location);
                shipmentOperationList.add(shipmentOperation);

                // Status is the operation text of the last row; with four rows it is set when i is
                // 3.
                if (i == operationRows.size() - 1){
                    velocityContext.put("status", operation);
                }
            }

            // A page with no such rows is treated as an invalid tracking number.
            if (shipmentOperationList.size() == 0) {
                throw new TrackingException("Invalid tn for ems china post:" + trackingNumber);
            }

            velocityContext.put("operations", shipmentOperationList);
            return velocityContext;
        }

        @Override
        protected HttpResponse performRequest() throws URISyntaxException, IOException, KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyManagementException {
            HttpPost request = getPostRequest();
            request.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            request.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
            request.setHeader("Accept-Language", "en-US,en;q=0.8,tr;q=0.6");
            List<NameValuePair> formParams = new ArrayList<NameValuePair>(3);
            // The body is a URL-encoded form with the fields mailNum and checkCode.
            formParams.add(new BasicNameValuePair("mailNum", trackingNumber));
            formParams.add(new BasicNameValuePair("checkCode", captcha));
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formParams);
            request.setEntity(entity);
            request.setURI(new URI("http://www.ems.com.cn/ems/order/singleQuery_e"));
            return httpClient.execute(request, httpContext);
        }
    }
}
