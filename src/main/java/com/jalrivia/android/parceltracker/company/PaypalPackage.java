/*
 * Tracks a shipment by posting the number and a user-supplied captcha code to a tracking form,
 * then reading the rows of the reply's tables as events. track passes its captcha argument to the
 * task, which sends it as the ycode field. track returns null at once, so results arrive through
 * the task. The request also carries hand-set Accept, Referer, Origin and Cookie headers, and the
 * cookie carries the chosen language.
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

public class PaypalPackage extends AbstractShippingCompany {
	/**
	 * Holds the most recent task started by track; each call replaces it.
	 */
	protected PaypalPackageAsynchTask paypalPackageAsynchTask;

	public PaypalPackage() {
		// Accepts two p letters in any case mix followed by eleven digits (PP12345678901 or
		// pP12345678901), or 01 followed by nine digits (01123456789).
		tnPattern = "([pP]{2}\\d{11})|(01\\d{9})";
		cssFileName = "paypal_package.css";
		id = 64;
		companyNameResourceId = R.string.paypal_package;
		helpTextResourceId = R.string.kargo_numbarasi_formati_thailand_post;
		companyLogoResourceId = R.drawable.paypal_package;
	}

	@Override
	public HttpResponse track(String trackingNumber, String captcha, HttpClient httpClient, HttpContext httpContext,
			ProgressDisplay progressDisplay) throws TrackingException {
		paypalPackageAsynchTask = new PaypalPackageAsynchTask(this, trackingNumber, captcha, httpClient, httpContext, progressDisplay);
		paypalPackageAsynchTask.execute();
		return null;
	}

	class PaypalPackageAsynchTask extends TrackingAsyncTask {
		/**
		 * The code from track, sent unchanged as ycode; it is whatever the caller passed,
		 * including null.
		 */
		private final String captcha;
		
		PaypalPackageAsynchTask(ShippingCompany shippingCompany, String trackingNumber, String captcha, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) {
			super(shippingCompany, trackingNumber, progressDisplay, httpClient, httpContext);
			this.captcha = captcha;
		}

		@Override
		protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
			VelocityContext velocityContext = super.getVelocityContext(responseFromServer);
			
			Document jsoupDocument = Jsoup.parse(responseFromServer);
			// Selects rows from every table on the page, so any table in the reply contributes
			// rows.
			Elements detailsRows = jsoupDocument.select("table tr");			
			
			// An empty selection ends tracking with a TrackingException naming the number.
			if(detailsRows.size() == 0) {
				throw new TrackingException("Invalid tracking number:" + trackingNumber);
			}
			
			addToVelocityContext(detailsRows, -2, 0, -1, 1, -1, 2, -1);
			
			return velocityContext;
		}
		

		@Override
		protected HttpResponse performRequest() throws URISyntaxException, IOException {
			HttpPost request = getPostRequest();
			setURL(request, "http://www.ppbyb.com/track.asp");
			
			// Picks en or ch through getLanguage, with en as the default; the result is used only
			// in the Cookie header below.
			String lang = getLanguage(new String[] {"en", "ch"}, "en");
			setFormFields(request, "barcodes", trackingNumber, "ycode", captcha, "isindex", "1", "lang", "en");
			// setHeader replaces any header of the same name that getPostRequest may have set.
			request.setHeader("Accept", "text/plain, */*");
			request.setHeader("Referer", "http://www.ppbyb.com/");
			request.setHeader("Origin", "http://www.ppbyb.com");
			// The cookie is built by hand as a fixed prefix followed by the chosen language, for
			// example ending in lang=ch.
			request.setHeader("Cookie", "ppbyb%5Fcookies=getcode=04064&lang=" + lang);
		    return httpClient.execute(request, httpContext);			
		}
		
	}
	
}
