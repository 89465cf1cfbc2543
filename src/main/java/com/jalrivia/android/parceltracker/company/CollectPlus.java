/*
 * Tracks parcels of this carrier by fetching its tracking page for the number and scraping a
 * status line and an event list from the HTML. The constructor only fills inherited configuration
 * fields. track starts a CollectPlusAsynchTask whose performRequest issues the GET with the shared
 * client and context, and whose getVelocityContext builds single-column ShipmentOperation rows
 * from the response.
 */
package com.jalrivia.android.parceltracker.company;

import com.jalrivia.android.packagetracker.R;
import com.jalrivia.android.parceltracker.AbstractShippingCompany;
import com.jalrivia.android.parceltracker.ProgressDisplay;
import com.jalrivia.android.parceltracker.ShipmentOperation;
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
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CollectPlus extends AbstractShippingCompany {
	
	/**
	 * Holds the most recently started task; each track call replaces it.
	 */
	protected CollectPlusAsynchTask collectPlusAsynchTask;
	
	public CollectPlus() {
		tnPattern = "[a-zA-Z]{16}";
		cssFileName = "collectPlus.css";			
		id = 68;
		companyNameResourceId = R.string.CollectPlus;
		helpTextResourceId = R.string.kargo_numbarasi_formati_thailand_post;
		companyLogoResourceId = R.drawable.collectplus;
	}	
	
	@Override
	public HttpResponse track(String trackingNumber, String captcha,
			HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay)
			throws TrackingException {		
		collectPlusAsynchTask = new CollectPlusAsynchTask(this, trackingNumber, httpClient, httpContext, progressDisplay);
		collectPlusAsynchTask.execute();
		return null;
	}

	class CollectPlusAsynchTask extends TrackingAsyncTask {
		
		CollectPlusAsynchTask(ShippingCompany shippingCompany, String trackingNumber, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) {
			super(shippingCompany, trackingNumber, progressDisplay, httpClient, httpContext);
		}
		
		@Override
		protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
			VelocityContext context = super.getVelocityContext(responseFromServer);
			Document doc = Jsoup.parse(responseFromServer);
	        // The status is set from the combined text of the .current_tracking_status elements,
	        // which jsoup returns as an empty string when none exist.
	        Elements status = doc.select(".current_tracking_status");
			setStatus(cleanText(status.text()));			
	        Elements details = doc.select("#tracking_events li");	        
			// The number counts as invalid only when both the status and the event list are
			// missing; a page with just a status passes with no rows.
			if (details.size() == 0 && status.size() == 0) {
				throw new TrackingException("Invalid tracking number:" + trackingNumber);
			}			
			// Walks the list from its last item to its first, so the last li is added first; each
			// item's whole text becomes one single-column row.
			for(int i = details.size() - 1; i >= 0; i--) {
				Element row = details.get(i);															
				ShipmentOperation shipmentOperation = new ShipmentOperation(cleanText(row.text()), "", "");
				shipmentOperation.setSingleColumn(true);
				addToVelocityContext(shipmentOperation);				
			}
			hideDetails();
			return context;
		}
		
		@Override
		protected HttpResponse performRequest() throws URISyntaxException, IOException {
			HttpGet get = getGetRequest();
			setURL(get, String.format("https://www.collectplus.co.uk/track/%s", trackingNumber));
			HttpResponse resp = httpClient.execute(get, httpContext);
			return resp;
		}
	}	
}
