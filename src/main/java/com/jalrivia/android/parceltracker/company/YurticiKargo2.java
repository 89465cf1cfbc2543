/*
 * Tracks shipments through a JSON service reached by form POSTs, after first obtaining a session
 * ticket. performRequest logs in with a random device id to store a ticketId, then calls the
 * getPostingDetail service with that ticket. getVelocityContext maps the returned result object
 * onto dates, names, status and arrival branch. setDetails then makes a second call,
 * getCargoMovements, with the same ticket to add the movement list. Every request goes through the
 * overridden getPostRequest, which clears earlier form fields and sets the content type and URL.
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YurticiKargo2 extends AbstractShippingCompany {

    protected YurticiKargo2AsyncTask yurticiKargo2AsyncTask;

    public YurticiKargo2() {
        // Exactly twelve digits, e.g. 123456789012.
        tnPattern = "\\d{12}";
        cssFileName="yurtici.css";
        id = 1;
        companyNameResourceId = R.string.yurtIciKargo;
        companyLogoResourceId = R.drawable.yurticikargo;
        helpTextResourceId = R.string.kargo_numbarasi_formati_yurtici;
    }

    @Override
    public HttpResponse track(String trackingNumber, String captcha, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) throws TrackingException {
        yurticiKargo2AsyncTask = new YurticiKargo2AsyncTask(this, trackingNumber, httpClient, httpContext, progressDisplay);
        yurticiKargo2AsyncTask.execute();
        return null;
    }

    static class YurticiKargo2AsyncTask extends TrackingAsyncTask {
        // Fallback ticket used when the login request fails
        private String ticketId = "YOUR_TICKET_ID";

        YurticiKargo2AsyncTask(ShippingCompany shippingCompany, String trackingNumber, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) {
            super(shippingCompany, trackingNumber, progressDisplay,httpClient,httpContext);
        }

        @Override
        protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
            VelocityContext velocityContext = super.getVelocityContext(responseFromServer);
            JSONObject response = new JSONObject(responseFromServer);
            // getJSONObject throws if result is missing, so such a reply fails the whole call
            // rather than producing an empty view.
            JSONObject result = response.getJSONObject("result");
            setStringToReplace("@");
            setReplacementString("");
            setShipmentDate(result,"postingDate");
            setSenderName(result, "sender");
            setReceiverName(result, "receiver");

            // The same deliveryDate key feeds two fields. When delivered is true it becomes the
            // delivery date; when false it becomes the estimated delivery date. getBoolean throws
            // if the key is absent.
            boolean delivered = result.getBoolean("delivered");
            if(delivered) {
                setDeliveryDate(result, "deliveryDate");
            } else {
                setEstimatedDeliveryDate(result, "deliveryDate");
            }
            setSignatureName(result,"deliveredTo");
            setStatus(result,"postingStatus");

            try {
                // The arrival branch is built as branch then city, e.g. branch A and city B give
                // A/B. If either key is absent, getString throws, the catch leaves the arrival
                // branch unset, and parsing carries on.
                String arrivalCity = result.getString("cityName");
                String arrivalBranch = result.getString("branchName");
                setArrivalBranch(arrivalBranch + "/" + arrivalCity);
            } catch (JSONException e) {

            }

            // Runs after the posting fields are set, reusing the ticketId that performRequest
            // stored.
            setDetails();
            return velocityContext;
        }

        private void setDetails() {
            try {
                // A second service call on the same ticket. Any failure in the request or the
                // parsing is caught, so the posting details above are still returned, just without
                // movements.
                HttpResponse response = getResponseOfService(trackingNumber, "getCargoMovements");
                String responseFromServer = getRequestBodyAsString(response);
                JSONObject responseJsonObject = new JSONObject(responseFromServer);
                JSONArray result = responseJsonObject.getJSONArray("result");

                // Each element of the result array is read through the eventDate, description,
                // title and branch keys.
                addToVelocityContext(result,-100,"eventDate",
                        null,"description","title",
                        "branch",null);
            } catch (Exception e) {

            }

        }

        @Override
        protected HttpResponse performRequest() throws URISyntaxException, IOException {
            // The login must run first so that getResponseOfService sends a current ticket. If the
            // login fails, the request still goes out with whatever ticket the field already
            // holds.
            setTicketId();
            return getResponseOfService(trackingNumber,"getPostingDetail");
        }

        private void setTicketId() {
            try {
                HttpPost postRequest = getPostRequest();
                // The device id is a random whole number formatted into the login JSON, so each
                // login presents a different id.
                setFormFields(postRequest,"NO_ENC","true","INPUT_BLOCK",String.format("{\"ticketId\":\"EMPTY_TICKET_ID\",\"module\":\"Mobile\",\"SERVICE_NAME\":\"login\"," +
                        "\"credentials\":[{\"deviceId\":\"%s\",\"language\":\"TR\",\"deviceType\":\"ANDROID\"}]}",(long)(Math.random()*3.59092056247947E14)));
                HttpResponse httpResponse = httpClient.execute(postRequest, httpContext);
                String requestBodyAsString = getRequestBodyAsString(httpResponse);
                JSONObject jsonObject = new JSONObject(requestBodyAsString);
                JSONObject result = jsonObject.getJSONObject("result");
                // Reached only when the login reply parses and contains result.ticketId; any
                // exception before this point leaves ticketId unchanged.
                ticketId = result.getString("ticketId");
            } catch (Exception e) {

            }
        }

        private HttpResponse getResponseOfService(String trackingNumber, String serviceType) throws URISyntaxException, IOException {
            HttpPost postRequest = getPostRequest();
            // The tracking number, ticket and service name go into one JSON block sent as
            // INPUT_BLOCK, with NO_ENC set to true. The two services differ only in SERVICE_NAME.
            setFormFields(postRequest,"NO_ENC","true","INPUT_BLOCK",String.format("{\"postingRefId\":\"%s\",\"ticketId\":\"%s\",\"SERVICE_NAME\":\"%s\"}",
                    trackingNumber, ticketId,serviceType));
            HttpResponse httpResponse = httpClient.execute(postRequest, httpContext);
            return httpResponse;
        }

        @Override
        public HttpPost getPostRequest() {
            try {
                // Every request here is built through this method, so clearing first keeps fields
                // from an earlier request, such as the login block, out of the next POST.
                clearFormFields();
                HttpPost postRequest = super.getPostRequest();
                setContentTypeFormURLEncoded(postRequest);
                setURL(postRequest, "http://mapp.yurticikargo.com/ListenerServlet");
                return postRequest;
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
