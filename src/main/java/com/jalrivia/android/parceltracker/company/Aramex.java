/*
 * Tracks Aramex shipments in two requests run on a background task: a GET of the results page for
 * the number, then a JSON POST keyed by an internal id scraped from that page. track only starts
 * the task and returns null, so results reach the caller through the task rather than the return
 * value. performRequest fetches the page and swaps in a fresh HTTP context, which
 * getVelocityContext then reuses for the POST, so both requests share one context.
 * getVelocityContext reads sender, receiver, route, payment, delivery and history fields from the
 * nested JSON reply into the template context.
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
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.velocity.VelocityContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class Aramex extends AbstractShippingCompany {

    public Aramex() {
    }

    /**
     * #{TN} is a placeholder that performRequest replaces with the tracking number.
     */
    private static final String aramexUrl = "http://www.aramex.com/express/track-results-multiple.aspx?ShipmentNumber=#{TN}";

    @Override
    public TRACKING_NUMBER_MATCH isMatch(String trackingNumberLike) {
        String regEx = "\\d{11}";
        // matches needs the whole string to fit, so "12345678901" is an exact match while a 10- or
        // 12-digit number, or one with spaces, does not match.
        return trackingNumberLike.matches(regEx) ? TRACKING_NUMBER_MATCH.EXACT_MATCH : TRACKING_NUMBER_MATCH.DOES_NOT_MATCH;
    }

    @Override
    public int getCompanyLogo(Resources resource) {
        return R.drawable.aramex;
    }

    @Override
    public String getHeaderImageName() {
        return "yurtici_kargo_large.png";
    }

    @Override
    public String getMoreInfoLink(String trackingNumberLike) {
        return null;
    }

    @Override
    public int getId() {
        return 22;
    }

    @Override
    public String getHelpText(Resources resources) {
        return resources.getString(R.string.aramex_tracking_number_format);
    }

    @Override
    public String getCompanyName(Resources resources) {
        return resources.getString(R.string.aramex);
    }

    @Override
    public HttpResponse track(String trackingNumber, String captcha, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) throws TrackingException {
        // performRequest builds its own URL from aramexUrl and the stored number, so the argument
        // given to execute does not decide the address.
        AramexTrackingAsyncTask aramexTrackingAsyncTask = new AramexTrackingAsyncTask(this, trackingNumber, httpClient, httpContext, progressDisplay);
        aramexTrackingAsyncTask.execute(aramexUrl);

        return null;
    }

    @Override
    public String getCSSFileName() {
        return "aramex.css";
    }

    @Override
    public String getHtmlResponseEncoding() {
        return "UTF-8";
    }

    /**
     * Keeps the client and context itself instead of handing them to the base constructor; the
     * context field is replaced on each performRequest call.
     */
    class AramexTrackingAsyncTask extends TrackingAsyncTask {
        private String trackingNumber;
        private HttpClient httpClient;
        private HttpContext httpContext;

        AramexTrackingAsyncTask(ShippingCompany shippingCompany, String trackingNumber, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) {
            super(shippingCompany, trackingNumber, progressDisplay);
            this.trackingNumber = trackingNumber;
            this.httpClient = httpClient;
            this.httpContext = httpContext;
        }

        @Override
        protected HttpResponse performRequest() throws URISyntaxException, IOException {
            HttpGet get = getGetRequest();

            // create a new request and a new context
            httpContext = new BasicHttpContext();


            // Every #{TN} occurrence is replaced; a number holding characters not legal in a URI
            // makes new URI throw URISyntaxException.
            get.setURI(new URI(aramexUrl.replace("#{TN}", trackingNumber)));

            // Asks for English first, with Turkish as a lower-weighted fallback.
            get.setHeader("Accept-Language", "en-US,en;q=0.8,tr;q=0.6");


            // The fresh context assigned above is stored in the field, so the later POST in
            // getVelocityContext runs in the same context as this GET.
            HttpResponse response = httpClient.execute(get, httpContext);

            return response;
        }

        @Override
        protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {

            Document document = Jsoup.parse(responseFromServer);
            Elements awbidElement = document.select("#ctl00_ctl00_MainContent_InnerMainContent_hdnParams");

            if (awbidElement == null) {
                throw new TrackingException("Invalid tn for Aramex:" + trackingNumber);
            }
            // The hidden field holds values separated by '|' and only the first is kept, so
            // "12345|EXP|x" gives "12345"; an absent or empty field yields "" and is rejected just
            // below.
            String awbid = awbidElement.val().split("\\|")[0];

            if (awbid.length() == 0) {
                throw new TrackingException("Invalid tn for Aramex:" + trackingNumber);
            }


            HttpPost post = getPostRequest();

            post.setURI(new URI("http://www.aramex.com/WebServices/JQuery-Post-Handler.asmx/GetExpressHAWBTrackingResults"));

            post.setHeader("Content-Type", "application/json; charset=UTF-8");
            post.setHeader("Accept", "application/json, text/javascript, */*; q=0.01");


            // Single-quoted JSON body with the scraped id put in place of #{AWBID}; every other
            // field is a fixed value, including Turkish as the result language.
            String requestBody = "{'AWBID': '#{AWBID}','ProductGroup': 'EXP,DOM','Language': 'tr','IsLoggedIn': 'False','SignatureInnerHtml': '(view attached signature)','SelectedAccount': '','SearchMode': '0','SearchCriteria': ''}".replace("#{AWBID}", awbid);
            post.setEntity(new StringEntity(requestBody));


            HttpResponse response = httpClient.execute(post, httpContext);
            String requestBodyAsString = getRequestBodyAsString(response);
            VelocityContext vc = super.getVelocityContext(requestBodyAsString);

            JSONObject jsonRoot = new JSONObject(requestBodyAsString);

            // The reply wraps its payload: "d" is itself a JSON string, so it is parsed a second
            // time before TrackingResult and HAWBEntity are read. A missing key makes
            // getJSONObject or getString throw JSONException out of this method.
            JSONObject tResult = new JSONObject(jsonRoot.getString("d")).getJSONObject("TrackingResult");
            JSONObject trackingResult = tResult.getJSONObject("HAWBEntity");

            String senderName = trackingResult.getString("SentBy");
            String senderAddress = trackingResult.getString("ShipperAddress");
            String senderPhone = trackingResult.getString("HAWBDestEntityPhone");

            // A JSON null comes back from getString as the text "null", so the phone is appended
            // only when real: name "X" with phone "123" becomes "X / 123".
            if (senderPhone != null && !senderPhone.equalsIgnoreCase("null")) {
                senderName += " / " + senderPhone;
            }

            String receiverName = trackingResult.getString("ConsigneeName");
            String receiverAddress = trackingResult.getString("ConsigneeAddress");

            String receiverPhone = trackingResult.getString("ConsigneeTelephone");

            if (receiverPhone != null && !receiverPhone.equalsIgnoreCase("null")) {
                receiverName += " / " + receiverPhone;
            }

            String originCity = trackingResult.getString("OriginCity");
            String originCountry = trackingResult.getString("OriginCountry");

            String destinationCountry = trackingResult.getString("DestinationCountry");
            String destinationCity = trackingResult.getString("DestinationCity");


            String status = trackingResult.getString("CurrentStatus");
            String paymentType = trackingResult.getString("PaymentType");
            String paymentOption = trackingResult.getString("PaymentOption");

            // The payment type is prefixed only when present, so "Prepaid" and "Cash" become
            // "Prepaid / Cash"; otherwise the option stands alone.
            if (paymentType != null && !paymentType.equalsIgnoreCase("null")) {
                paymentOption = paymentType + " / " + paymentOption;
            }

            String deliveryDate = trackingResult.getString("DeliveredDate");

            String receivedBy = trackingResult.getString("DeliveredTo");
            String expectedDeliveryDate = trackingResult.getString("ExpectedDeliveryDate");
            String pickupDate = trackingResult.getString("PickupDate");
            String shipmentType = trackingResult.getString("ShipmentType");

            String commodityDescription = trackingResult.getString("CommodityDescription");

            vc.put("shipmentDate", pickupDate);
            vc.put("senderName", senderName);
            vc.put("senderAddress", senderAddress);
            setOnVC(vc, "receiverName", receiverName);
            vc.put("receiverAddress", receiverAddress);
            // Destination fields fill arrivalBranch, and origin fields fill departingBranch.
            vc.put("arrivalBranch", destinationCity + " / " + destinationCountry);
            vc.put("departingBranch", originCity + " / " + originCountry);

            setOnVC(vc, "paymentType", paymentOption);
            // Joined as "shipment type / commodity", e.g. "Express / Documents".
            vc.put("deliveryType", shipmentType + " / " + commodityDescription);
            setOnVC(vc, "estimatedDeliveryTime", expectedDeliveryDate);
            vc.put("status", status);
            setOnVC(vc, "signatureName", receivedBy);
            setOnVC(vc, "deliveryDate", deliveryDate);

            // History is optional: if HAWBHistoryEntity is missing or any entry lacks a field, the
            // JSONException is swallowed and "operations" stays unset, while the fields above are
            // still returned.
            try {
                JSONArray cargoDetails = tResult.getJSONArray("HAWBHistoryEntity");
                // Each history entry becomes one operation of date, description and location, kept
                // in the array's order.
                List<ShipmentOperation> shipmentOperationList = new ArrayList<ShipmentOperation>(cargoDetails.length());
                for (int i = 0; i < cargoDetails.length(); i++) {
                    JSONObject cargoDetail = cargoDetails.getJSONObject(i);
                    String dateTime = cargoDetail.getString("ActionDate");
                    String operation = cargoDetail.getString("CustomerDescription");
                    String location = cargoDetail.getString("UpdateLocationFormatted");
                    ShipmentOperation shipmentOperation = new ShipmentOperation(dateTime, operation, location);
                    shipmentOperationList.add(shipmentOperation);
                }
                vc.put("operations", shipmentOperationList);
            } catch (JSONException e) {

            }

            return vc;
        }
    }

}
