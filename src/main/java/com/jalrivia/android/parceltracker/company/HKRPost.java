/*
 * Tracks HKR Post items by posting the number to a tracking form and scraping the result table
 * with Jsoup. track stores a new HKRPostAsynchTask in hkrPostAsynchTask, starts it and returns
 * null. The task's performRequest submits the form. Its getVelocityContext treats a page with no
 * result rows as an invalid number; otherwise it hands the rows to addToVelocityContext and then
 * calls hideDetails.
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

public class HKRPost extends AbstractShippingCompany {
	 /**
	  * Holds the task from the latest track call; each call replaces the earlier one.
	  */
	 protected HKRPostAsynchTask hkrPostAsynchTask;


	public HKRPost() {
		this.tnPattern = "\\d{11}";
		this.cssFileName = "hkrpost.css";
		this.id = 67;
		this.companyNameResourceId = R.string.hkrpost;
		this.helpTextResourceId = R.string.kargo_numbarasi_formati_thailand_post;
		this.companyLogoResourceId = R.drawable.hkrpost;
	}
	 
	@Override
	public HttpResponse track(String trackingNo, String captcha, HttpClient client,
                              HttpContext httpContext, ProgressDisplay progressDisplay) throws TrackingException {
		hkrPostAsynchTask = new HKRPostAsynchTask(this, trackingNo, client, httpContext, progressDisplay);
		hkrPostAsynchTask.execute();
		return null;
	}

	class HKRPostAsynchTask extends TrackingAsyncTask {



		HKRPostAsynchTask(ShippingCompany company, String trackingNo, HttpClient client, HttpContext httpContext,
                          ProgressDisplay progressDisplay) {
			super(company, trackingNo, progressDisplay, client,  httpContext);
		}

		@Override
		protected VelocityContext getVelocityContext(String response) throws Exception {

				
			VelocityContext ctx = super.getVelocityContext(response);
			Document doc = Jsoup.parse(response);
			// Only rows with valign="top" in a table under #ContentTitle count as history rows, so
			// a page without them throws below.
			Elements trackingHistoryElems = doc.select("#ContentTitle table tr[valign=top]");

			if(trackingHistoryElems.size() == 0) {
				throw new TrackingException("Invalid tracking number:" + trackingNumber);
			}
			
			addToVelocityContext(trackingHistoryElems, -100, 0, -1, 1, -1,  -1, -1);
			hideDetails();

			return ctx;
		}

		@Override
		protected HttpResponse performRequest() throws URISyntaxException, IOException {
			HttpPost request = getPostRequest();

			// The form is sent URL-encoded, and the Submit field carries the exact button value "
			// >>  Enter", spaces included.
			setContentTypeFormURLEncoded(request);
			
			
			setFormFields(request,  "tracking_nos", trackingNumber, "Submit", "  >>  Enter");
			setURL(request, "http://www.hkrpost.com/tracking.php");

			return httpClient.execute(request, httpContext);
		}
	}
}
