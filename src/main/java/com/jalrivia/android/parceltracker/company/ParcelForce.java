/*
 * Tracks a shipment through a web form that needs hidden per-page tokens. performRequest first
 * fetches the home page and extracts its hidden form fields. It then posts tnt_time_token and
 * form_build_id from those fields, together with the number, to the tracking page.
 * getVelocityContext reads the event table from the reply. track only starts the task and returns
 * null, and the captcha argument is unused.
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
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.protocol.HttpContext;
import org.apache.velocity.VelocityContext;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class ParcelForce extends AbstractShippingCompany {
	/**
	 * Holds the most recent task started by track; each call replaces it.
	 */
	protected ParcelForceAsynchTask parcelForceAsynchTask;
	
	public ParcelForce() {
		// Three formats are accepted: two letters and seven digits (AB1234567), two letters, nine
		// digits and GB (AB123456789GB), or fourteen digits.
		tnPattern = "([a-zA-Z]{2}\\d{7})|([a-zA-Z]{2}\\d{9}GB)|(\\d{14})";
		cssFileName = "parcelforce.css";
		id = 71;
		companyNameResourceId = R.string.ParcelForce;
		helpTextResourceId = R.string.kargo_numbarasi_formati_thailand_post;
		companyLogoResourceId = R.drawable.parcelforce;
	}

	@Override
	public HttpResponse track(String trackingNumber, String captcha, HttpClient httpClient, HttpContext httpContext,
			ProgressDisplay progressDisplay) throws TrackingException {
		parcelForceAsynchTask = new ParcelForceAsynchTask(this, trackingNumber, httpClient, httpContext, progressDisplay);
		parcelForceAsynchTask.execute();
		return null;
	}

	class ParcelForceAsynchTask extends TrackingAsyncTask {
		ParcelForceAsynchTask(ShippingCompany shippingCompany, String trackingNumber, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) {
			super(shippingCompany, trackingNumber, progressDisplay, httpClient, httpContext);
		}

		@Override
		protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
			VelocityContext velocityContext = super.getVelocityContext(responseFromServer);
			
			Document jsoupDocument = Jsoup.parse(responseFromServer);
			// Only body rows of the table with class tableheader-processed are read as events.
			Elements eventRows = jsoupDocument.select("table.tableheader-processed tbody tr");			
			
			// No event rows is reported as an invalid tracking number, which stops the task with a
			// TrackingException.
			if(eventRows.size() == 0) {
				throw new TrackingException("Invalid tracking number:" + trackingNumber);
			}
			
			addToVelocityContext(eventRows, 0, 0, 1, 3, -1, 2, -1);
			hideDetails();
			
			return velocityContext;
		}
		

		@Override
		protected HttpResponse performRequest() throws URISyntaxException, IOException, InterruptedException {
			
			//getting the hidden form fields
			HttpGet get = getGetRequest();
			// The home page has to be fetched first, because the POST below needs its current
			// tnt_time_token and form_build_id values.
			setURL(get, "http://www.parcelforce.com");
			HttpResponse response = httpClient.execute(get);
			String responseBody = getRequestBodyAsString(response);
			// A token missing from the page yields null from get, and that null is passed on into
			// the form fields.
			Map<String, String> hiddenFormElements = getHiddenFormElements(responseBody);
			
			HttpPost request = getPostRequest();
			setContentTypeFormURLEncoded(request);
		    // Fields go in name, value pairs; op and form_id are fixed, and only the two tokens
		    // and the number change per request.
		    setFormFields(request, "tnt_time_token", hiddenFormElements.get("tnt_time_token"), "parcel_tracking_number", trackingNumber, 
		    												"op", "Track item", "form_build_id",  hiddenFormElements.get("form_build_id"), 
		    												"form_id", "track_and_trace_form");
		    setURL(request, "http://www.parcelforce.com/track-trace");
		    return httpClient.execute(request, httpContext);			
		}
		
	}
	
}
