/*
 * Tracks Hermes UK parcels, which need a postcode as well as the 16-digit number. track starts a
 * HermesAsynchTask and returns null. The task's performRequest builds a GET URL from the number
 * and the postcode read from progressDisplay. Its getVelocityContext passes every table row of the
 * reply to addToVelocityContext and fails when there is none. isPostalCodeRequired reports
 * REQUIRED because that URL cannot be built without a postcode.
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

public class Hermes extends AbstractShippingCompany {
	 protected HermesAsynchTask hermesAsynchTask;


	public Hermes() {
		this.tnPattern = "\\d{16}";
		this.cssFileName = "hermes.css";
		this.id = 70;
		this.companyNameResourceId = R.string.hermes;
		this.helpTextResourceId = R.string.kargo_numbarasi_formati_thailand_post;
		this.companyLogoResourceId = R.drawable.hermes;
	}
	 
	@Override
	public HttpResponse track(String trackingNo, String captcha, HttpClient client,
                              HttpContext httpContext, ProgressDisplay progressDisplay) throws TrackingException {
		hermesAsynchTask = new HermesAsynchTask(this, trackingNo, client, httpContext, progressDisplay);
		hermesAsynchTask.execute();
		return null;
	}

	@Override
	public PostCodeRequirement isPostalCodeRequired() { return PostCodeRequirement.REQUIRED; };

	class HermesAsynchTask extends TrackingAsyncTask {



		HermesAsynchTask(ShippingCompany company, String trackingNo, HttpClient client, HttpContext httpContext,
                          ProgressDisplay progressDisplay) {
			super(company, trackingNo, progressDisplay, client,  httpContext);
		}

		@Override
		protected VelocityContext getVelocityContext(String response) throws Exception {

				
			VelocityContext ctx = super.getVelocityContext(response);
			Document doc = Jsoup.parse(response);
			// Matches rows from every table on the page, not from one named table; a page with no
			// table rows at all throws below.
			Elements trackingHistoryElems = doc.select("table tr");

			if(trackingHistoryElems.size() == 0) {
				throw new TrackingException("Invalid tracking number:" + trackingNumber);
			}
			
			/**
			 * First row of the matched elements is the header of the result table so we start search from the second row
			 */
			addToVelocityContext(trackingHistoryElems, 1, 0, 1, 2, -1,  -1, -1);
			hideDetails();

			return ctx;
		}

		@Override
		protected HttpResponse performRequest() throws URISyntaxException, IOException {
			HttpGet request = getGetRequest();

			// Spaces in the postcode become "+", so "AB1 2CD" is sent as "AB1+2CD"; the tracking
			// number is inserted as given.
			setURL(request, String.format("https://www.hermes-europe.co.uk/webtracking/customersearch.htm?trackingNumber=%s&Postcode=%s",
					trackingNumber, progressDisplay.getPostCode().replace(' ','+')));


			return httpClient.execute(request, httpContext);
		}
	}
}
