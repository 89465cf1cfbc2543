/*
 * Tracks a shipment by posting the number to an HTML form and reading the event rows from the
 * result page. track starts a PakistanPostAsynchTask and returns null at once. The task's
 * performRequest sends the form, and getVelocityContext parses the reply. No captcha is used, so
 * the captcha argument is ignored.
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
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class PakistanPost extends AbstractShippingCompany {
	/**
	 * Holds the most recent task started by track; each call replaces it.
	 */
	protected PakistanPostAsynchTask pakistanPostAsynchTask;
	
	public PakistanPost() {
		// Accepts two letters, nine digits and the suffix PK, as in AB123456789PK; the leading
		// letters may be any case, but the suffix must be upper-case.
		tnPattern = "[a-zA-Z]{2}\\d{9}PK";
		cssFileName = "pakistan_post.css";
		id = 72;
		companyNameResourceId = R.string.PakistanPost;
		helpTextResourceId = R.string.kargo_numbarasi_formati_thailand_post;
		companyLogoResourceId = R.drawable.pakistan_post;
	}

	@Override
	public HttpResponse track(String trackingNumber, String captcha, HttpClient httpClient, HttpContext httpContext,
			ProgressDisplay progressDisplay) throws TrackingException {
		pakistanPostAsynchTask = new PakistanPostAsynchTask(this, trackingNumber, httpClient, httpContext, progressDisplay);
		pakistanPostAsynchTask.execute();
		return null;
	}

	class PakistanPostAsynchTask extends TrackingAsyncTask {
		PakistanPostAsynchTask(ShippingCompany shippingCompany, String trackingNumber, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) {
			super(shippingCompany, trackingNumber, progressDisplay, httpClient, httpContext);
		}

		@Override
		protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
			VelocityContext velocityContext = super.getVelocityContext(responseFromServer);
			
			Document jsoupDocument = Jsoup.parse(responseFromServer);
			// Only table rows with class label inside a .content element count as events, so
			// header rows and other page tables are skipped.
			Elements eventRows = jsoupDocument.select(".content tr.label");			
			
			// An empty selection, whether from an unknown number or a changed page, ends tracking
			// with a TrackingException.
			if(eventRows.size() == 0) {
				throw new TrackingException("Invalid tracking number:" + trackingNumber);
			}
			
			addToVelocityContext(eventRows, -2, 0, -1, 2, -1, 1, -1);
			// Called after the events have been added to the context.
			hideDetails();
			
			return velocityContext;
		}
		

		@Override
		protected HttpResponse performRequest() throws URISyntaxException, IOException, InterruptedException {
			HttpPost request = getPostRequest();
			// The body is sent form-URL-encoded, and the form fields follow.
			setContentTypeFormURLEncoded(request);
		    // Fields go in name, value pairs; B1.x and B1.y follow the HTML image-submit naming
		    // and are sent with fixed values along with the button value.
		    setFormFields(request, "textfield", trackingNumber, "B1.x", "50", "B1.y", "9", "B1", "Search");
		    setURL(request, "https://ep.gov.pk/track.asp");
		    return httpClient.execute(request, httpContext);			
		}
		
	}
	
}
