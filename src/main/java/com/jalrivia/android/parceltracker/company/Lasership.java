/*
 * Tracks Lasership shipments by fetching a per-number JSON document from lasership.com and mapping
 * it onto the tracking template. Unlike the other companies, this class does not override getters:
 * its constructor sets the pattern, CSS file, id, name and logo through base-class fields.
 * LasershipAsyncTask then uses base helpers to build the GET, set its URL and fill the context.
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

/**
 * Shipment tracking implementation for Lasership company.
 *
 */
public class Lasership extends AbstractShippingCompany {

    public Lasership() {
        // A digit, then LS, then twelve digits, e.g. "1LS123456789012".
        tnPattern = "\\dLS\\d{12}";
        cssFileName = "lasership.css";
        id = 36;
        companyNameResourceId = R.string.lasership;
        companyLogoResourceId = R.drawable.lasership;
    }
    
    /**
     * Static, so it holds no reference to a Lasership instance. trackingNumber, httpClient and
     * httpContext come from TrackingAsyncTask through the five-argument super constructor.
     */
    static class LasershipAsyncTask extends TrackingAsyncTask {

		LasershipAsyncTask(ShippingCompany shippingCompany, String trackingNumber, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) {
			super(shippingCompany, trackingNumber, progressDisplay, httpClient, httpContext);
		}

		@Override
		protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
			VelocityContext velocityContext = super.getVelocityContext(responseFromServer);
			JSONObject jsonObject = new JSONObject(responseFromServer);
			// getJSONArray and getJSONObject throw JSONException when a key is missing, so a
			// response without Events, Destination or Origin fails parsing.
			JSONArray events = jsonObject.getJSONArray("Events");
			
			setShipmentDate(jsonObject, "ReceivedOn");
			setDeliveryDate(jsonObject, "EstimatedDeliveryDate");
			JSONObject destination = jsonObject.getJSONObject("Destination");
			setArrivalBranch(destination, "City");
			JSONObject origin = jsonObject.getJSONObject("Origin");
			setDepartingBranch(origin, "City");
			
            // The event keys DateTime, EventShortText, City and State are handed to the base
            // helper, starting at index 0.
            addToVelocityContext(events, 0 , "DateTime", null, "EventShortText", null, "City", "State");
			return velocityContext;
		}

		@Override
		protected HttpResponse performRequest() throws URISyntaxException, IOException {
    		HttpGet getRequest = getGetRequest();
    		// The tracking number fills the path segment between track and json.
    		setURL(getRequest, String.format("http://www.lasership.com/track/%s/json", trackingNumber));
    		
			return httpClient.execute(getRequest, httpContext);
		}
    };
    
	protected LasershipAsyncTask lasershipAsyncTask;

	public HttpResponse track(String trackingNumber, String captcha, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) throws TrackingException {
		// Unlike KazakPost and KoreaPost, the number is passed as given, not uppercased; the
		// captcha argument is unused.
		lasershipAsyncTask = new LasershipAsyncTask(this, trackingNumber, httpClient, httpContext, progressDisplay);
		// Returns null at once; the outcome is delivered through the task.
		lasershipAsyncTask.execute();
		return null;
	}
}
