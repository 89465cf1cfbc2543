/*
 * Tracks a DPD UK parcel with two HTTP requests on a background task and turns the JSON reply into
 * template data. performRequest first searches by tracking number and post code. It then reuses
 * the same GET request, now carrying the returned search session as a cookie, to fetch delivery
 * details by parcel code. getVelocityContext reads that second reply.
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DPD extends AbstractShippingCompany {

	/**
	 * Holds the task started by the most recent track call; each call replaces it.
	 */
	protected DPDAsynchTask dpdAsynchTask;

	public DPD() {
		// Tracking numbers are described as exactly sixteen ASCII letters in either case.
		tnPattern = "[a-zA-Z]{16}";
		cssFileName = "dpd.css";
		id = 69;
		companyNameResourceId = R.string.DPD;
		helpTextResourceId = R.string.kargo_numbarasi_formati_thailand_post;
		companyLogoResourceId = R.drawable.dpd;
	}

	@Override
	public HttpResponse track(String trackingNumber, String captcha, HttpClient httpClient, HttpContext httpContext,
							  ProgressDisplay progressDisplay) throws TrackingException {
		// The lookup runs on a background task, so track returns null at once and the result
		// reaches the display through the task rather than this return value.
		dpdAsynchTask = new DPDAsynchTask(this, trackingNumber, httpClient, httpContext, progressDisplay);
		dpdAsynchTask.execute();
		return null;
	}

	@Override
	public PostCodeRequirement isPostalCodeRequired() {
		return PostCodeRequirement.REQUIRED;
	}

    class DPDAsynchTask extends TrackingAsyncTask {

		DPDAsynchTask(ShippingCompany shippingCompany, String trackingNumber, HttpClient httpClient,
					  HttpContext httpContext, ProgressDisplay progressDisplay) {
			super(shippingCompany, trackingNumber, progressDisplay, httpClient, httpContext);
		}

        @Override
		protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
			VelocityContext velocityContext = super.getVelocityContext(responseFromServer);

			JSONObject json = new JSONObject(responseFromServer);
			String success = json.getString("success");
			// Any value other than the exact string "true" stops tracking, with the server's error
			// text as the message.
			if (!success.equals("true")) {
				throw new TrackingException(json.getString("error"));
			}

			JSONObject obj = json.getJSONObject("obj");
			String trackingStatusCurrent= obj.getString("trackingStatusCurrent");
			setStatus(trackingStatusCurrent);

			JSONArray events = obj.getJSONArray("trackingEvent");
			// Passes the event array to the base helper together with the JSON keys for each
			// event's date, status and location.
			addToVelocityContext(events, 0, "trackingEventDate", null, "trackingEventStatus", null,
								 "trackingEventLocation", null);

			// These fields are optional and share one try block, so the first missing key skips
			// the rest: if estimatedDeliveryStartTime is absent, the sender name and address are
			// not set either.
			try {
				setEstimatedDeliveryDate(obj.getString("estimatedDeliveryStartTime"));
				JSONObject address = obj.getJSONObject("collectionDetails").getJSONObject("address");
				setSenderName(address, "organization");
				String town = address.getString("town");
				String street = address.getString("street");
				setSenderAddress(appendValue(street, town));
			} catch (Exception e) {
				// optional details, ignored when missing
			}

			return velocityContext;
		}

        @Override
		protected HttpResponse performRequest() throws URISyntaxException, IOException, JSONException {
			HttpGet request = getGetRequest();
			setContentTypeJSON(request);

			// first request looks up the parcel code and search session
			String preURL = "http://www.dpd.co.uk/esgServer/shipping/shipment/_/parcel/?filter=id&searchCriteria=deliveryReference%3D#{TN}%26postcode%3D#{PC}&searchPage=0&searchPageSize=25";
			preURL = preURL.replace("#{TN}", trackingNumber);
			// Spaces in the post code are percent-encoded, so "AB1 2CD" becomes "AB1%202CD". The =
			// and & inside searchCriteria are already written as %3D and %26, so they stay part of
			// one parameter value.
			preURL = preURL.replace("#{PC}", progressDisplay.getPostCode().replace(" ", "%20"));

			setURL(request, preURL);
			HttpResponse response = httpClient.execute(request, httpContext);
			String requestBodyAsString = getRequestBodyAsString(response);
			JSONObject json = new JSONObject(requestBodyAsString);
			if(!json.getString("success").equalsIgnoreCase("true"))
				throw new TrackingException(json.getString("error"));

			JSONObject obj = json.getJSONObject("obj");
			// Only the first parcel found is used; an empty parcel array makes getJSONObject(0)
			// throw.
			String parcelCode = obj.getJSONArray("parcel").getJSONObject(0).getString("parcelCode");
			String searchSession = obj.getString("searchSession");
			// The same request object is reused, so the JSON content type set earlier carries
			// over, and the search session from the first reply is sent as the tracking cookie.
			request.addHeader("Cookie", "tracking=" + searchSession);
			String url = "http://www.dpd.co.uk/esgServer/shipping/delivery/?parcelCode=%s&_=%s";
			// The current time in milliseconds fills the _ parameter, so each delivery URL
			// differs.
			url = String.format(url, parcelCode, System.currentTimeMillis());
			setURL(request, url);
			return httpClient.execute(request, httpContext);
		}
	}
}
