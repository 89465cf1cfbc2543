/*
 * Tracks parcels through a JSON web service: track starts a PostNordAsynchTask, which fetches the
 * shipment by number and turns its event list into template data.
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
import org.json.JSONObject;

public class PostNordLogistics extends AbstractShippingCompany {

	public PostNordLogistics() {
		// Accepts 18 to 20 digits, or two letters of either case, nine digits and "SE"; track does
		// not uppercase the number.
		tnPattern = "(\\d{18,20})|([a-zA-Z]{2}\\d{9}SE)";
		cssFileName = "postnord.css";
		id = 40;
		companyNameResourceId = R.string.postNord;
		helpTextResourceId = R.string.kargo_numbarasi_formati_postnord;
		companyLogoResourceId = R.drawable.post_nord_logistics;
	}

	@Override
	public HttpResponse track(final String trackingNumber, String captcha, final HttpClient httpClient, final HttpContext httpContext, final ProgressDisplay progressDisplay) throws TrackingException {
		final PostNordAsynchTask postNordAsynchTask = new PostNordAsynchTask(this, trackingNumber, httpClient, httpContext, progressDisplay);
		postNordAsynchTask.execute();
		return null;
	}

	private class PostNordAsynchTask extends TrackingAsyncTask {

		PostNordAsynchTask(final ShippingCompany shippingCompany, final String trackingNumber, final HttpClient client, final HttpContext httpContext, final ProgressDisplay progressDisplay) {
			// Client and context go to the super constructor, so this task keeps no fields of its
			// own.
			super(shippingCompany, trackingNumber, progressDisplay, client, httpContext);
		}

		@Override
		protected VelocityContext getVelocityContext(final String responseFromServer) throws Exception {
			final VelocityContext velocityContext = super.getVelocityContext(responseFromServer);
			
			final JSONObject objOverviewLevel1 = new JSONObject(responseFromServer);
			final JSONObject objOverviewLevel2 = objOverviewLevel1.getJSONObject("TrackingInformationResponse");
			final JSONArray arrShipments = objOverviewLevel2.getJSONArray("shipments");
			// Only the first shipment and its first item are read; a missing key or an empty array
			// makes org.json throw a JSONException, which propagates out of this method.
			final JSONObject objShipment = arrShipments.getJSONObject(0);
			final JSONArray arrItems = objShipment.getJSONArray("items");
			final JSONObject objItem = arrItems.getJSONObject(0);
			final JSONArray arrEvents = objItem.getJSONArray("events"); 
			 
			// The event array is handed on with the names of each event's time, description and
			// location fields.
			addToVelocityContext(arrEvents, -100, "eventTime", null, "eventDescription", null, "location.displayName", null);
			return velocityContext;
		}

		@Override
		protected HttpResponse performRequest() throws URISyntaxException, IOException {
			final HttpGet httpGet = getGetRequest();

			// The tracking number enters the query string unencoded, and the locale is fixed to
			// English.
			final String url = String.format("http://logistics.postennorden.com/wsp/rest-services/ntt-service-rest/api/shipment.json?id=%s&locale=en&consumerId=YOUR_CONSUMER_ID", trackingNumber);
			setURL(httpGet, url);
			return httpClient.execute(httpGet, httpContext);
		}
	}
}
