/*
 * Tracks items by requesting an HTML event page with GET and turning the rows of its .tabproperty
 * table into shipment rows. track creates and starts an inner task. performRequest formats the
 * tracking number into the page address. getVelocityContext parses the reply with Jsoup, hands
 * every row to addToVelocityContext with fixed position arguments, and then hides the details
 * block.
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

public class IndianPost extends AbstractShippingCompany {

	/**
	 * Reassigned on every call to track.
	 */
	protected IndianPostAsynchTask indianPostAsynchTask;

	public IndianPost() {
		// Two letters, nine digits and a trailing IN, e.g. EE123456789IN.
		tnPattern = "[a-zA-Z]{2}\\d{9}IN";
		cssFileName = "indian.css";
		id = 61;
		companyNameResourceId = R.string.indianPost;
		helpTextResourceId=R.string.kargo_numbarasi_formati_indian_post;
		companyLogoResourceId=R.drawable.indian_post;
		
	}

	/**
	 * Returns null; the request is made inside the task's performRequest.
	 */
	@Override
	public HttpResponse track(String trackingNumber, String captcha, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) throws TrackingException {
		indianPostAsynchTask = new IndianPostAsynchTask(this, trackingNumber,httpClient,httpContext, progressDisplay);
		indianPostAsynchTask.execute();
		return null;
	}

	class IndianPostAsynchTask extends TrackingAsyncTask {
		IndianPostAsynchTask(ShippingCompany shippingCompany, String trackingNumber, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) {
			super(shippingCompany, trackingNumber, progressDisplay, httpClient, httpContext);
		}

		@Override
		protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
			VelocityContext velocityContext = super.getVelocityContext(responseFromServer);
			final Document doc = Jsoup.parse(responseFromServer);
			// Selects every row of .tabproperty tables with no tbody restriction, so any header
			// rows are included in the list.
			final Elements trList = doc.select(".tabproperty tr");
			addToVelocityContext(trList,-2, 0,-1,3,6,2,1);
			// Called after the rows are added, so the context returned below has the details block
			// hidden.
			hideDetails();
			return velocityContext;

		}
		
		@Override
		protected HttpResponse performRequest() throws URISyntaxException, IOException {
			HttpGet request = getGetRequest();
			// String.format places the tracking number in the itemid parameter; the Submit
			// parameter is fixed.
			String url = String.format("http://ipsweb.ptcmysore.gov.in/ipswebtracking/IPSWeb_item_events.asp?itemid=%s&Submit=Submit",trackingNumber);
			setURL(request, url);
			return httpClient.execute(request,httpContext);
		}
	}
}
