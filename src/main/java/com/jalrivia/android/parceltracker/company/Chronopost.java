/*
 * Recognises this carrier's tracking numbers and fetches their history by posting the number as a
 * form to the carrier's site from a background task. track only creates and starts
 * ChronoPostAsyncTask and returns null, so the result arrives later through that task. The task's
 * performRequest sends the form, and its getVelocityContext turns the returned HTML into a status
 * and a list of ShipmentOperation rows stored in the Velocity context. The remaining overrides
 * return fixed values or resource strings used to label and style the result.
 */
package com.jalrivia.android.parceltracker.company;

import android.content.res.Resources;

import com.jalrivia.android.packagetracker.R;
import com.jalrivia.android.parceltracker.AbstractShippingCompany;
import com.jalrivia.android.parceltracker.ProgressDisplay;
import com.jalrivia.android.parceltracker.ShipmentOperation;
import com.jalrivia.android.parceltracker.ShippingCompany;
import com.jalrivia.android.parceltracker.TrackingAsyncTask;
import com.jalrivia.android.parceltracker.TrackingException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.velocity.VelocityContext;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

public class Chronopost extends AbstractShippingCompany {

	/**
	 * Accepts only two letters, nine digits and two letters, compared after upper-casing with a
	 * fixed English locale so the device locale cannot change the letters. For example
	 * "ab123456789fr" becomes "AB123456789FR", matches the pattern and, since it ends in FR, gives
	 * EXACT_MATCH.
	 */
	@Override
	public TRACKING_NUMBER_MATCH isMatch(String trackingNumber) {
	    String regEx = "[a-zA-Z]{2}\\d{9}[a-zA-Z]{2}";
		String upperCaseTrackingNumber = trackingNumber.toUpperCase(Locale.ENGLISH);
		if (upperCaseTrackingNumber.matches(regEx)) {
	    	// Numbers of the right shape whose last two letters are one of the eleven listed codes
	    	// are refused, so "AB123456789CN" gives DOES_NOT_MATCH even though it fits the
	    	// pattern.
	    	if (upperCaseTrackingNumber.endsWith("CH")
					|| upperCaseTrackingNumber.endsWith("CN") || upperCaseTrackingNumber.endsWith("US")
	    			|| upperCaseTrackingNumber.endsWith("HK") || upperCaseTrackingNumber.endsWith("SG")
	    			|| upperCaseTrackingNumber.endsWith("TR") || upperCaseTrackingNumber.endsWith("KR")
	    			|| upperCaseTrackingNumber.endsWith("RU") || upperCaseTrackingNumber.endsWith("CA")
	    			|| upperCaseTrackingNumber.endsWith("NL") || upperCaseTrackingNumber.endsWith("DE")) {
	    	    return TRACKING_NUMBER_MATCH.DOES_NOT_MATCH;
	    	}
	    	else {
	    		return TRACKING_NUMBER_MATCH.EXACT_MATCH;
	    	}			
		}
		else {
			return TRACKING_NUMBER_MATCH.DOES_NOT_MATCH;
		}
	}

	@Override
	public int getCompanyLogo(Resources resource) {
		return R.drawable.chronopost;
	}

	@Override
	public String getCompanyName(Resources resources) {
		return resources.getString(R.string.chrono_post);
	}

	@Override
	public HttpResponse track(String carrierTrackId, String captcha,
			HttpClient httpClient, HttpContext httpContext,
			ProgressDisplay progressDisplay) throws TrackingException {
		// The task receives the client but not httpContext, so its request runs without that
		// context; the method itself always returns null.
		ChronoPostAsyncTask task = new ChronoPostAsyncTask(this, carrierTrackId, httpClient, progressDisplay);
		task.execute("");
		return null;
	}
	
    @Override
    public String getHtmlResponseEncoding() {
    	return "UTF-8";
    }	
    
	@Override
	public String getHeaderImageName() {
		return "aras_kargo_large.png";
	}

	@Override
	public String getCSSFileName() {
		return "crhonopost.css";
	}

	@Override
	public String getMoreInfoLink(String carrierTrackId) {
		return null;
	}

	@Override
	public int getId() {
		return 26;
	}

	@Override
	public String getHelpText(Resources res) {
		return res.getString(R.string.kargo_numbarasi_formati_chrono_post);
	}

	class ChronoPostAsyncTask extends TrackingAsyncTask {

		private HttpClient httpClient;

		ChronoPostAsyncTask(ShippingCompany company, String trackingNumber, HttpClient httpClient, ProgressDisplay progressDisplay) {
			super(company, trackingNumber, progressDisplay);
			this.httpClient = httpClient;
		}
		
		@Override
		protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
			VelocityContext context = super.getVelocityContext(responseFromServer);
			// Each element with class tabListeEnvois is treated as one row whose td cells hold
			// date, operation and complement, in that order.
			Elements trackElements = Jsoup.parse(responseFromServer).select(".tabListeEnvois");
			List<ShipmentOperation> operations = new ArrayList<ShipmentOperation>(trackElements.size());
			// Starts at index 1, so the first matching element never becomes an operation; a page
			// with only one match yields an empty list and the exception below.
			for (int i = 1; i < trackElements.size(); i++) {				
				Elements row = trackElements.get(i).select("td");
				if (row.size() >= 3) {
					String operationDate = row.get(0).text().trim();
					String operation = row.get(1).text().trim();
					String complement = row.get(2).text().trim();
					// The status comes only from the element at index 1, and only if that element
					// has at least three cells; otherwise no status is put.
					if (i == 1) {
						context.put("status", operation);
					}
					ShipmentOperation shipment = new ShipmentOperation(operationDate, operation, complement);
					operations.add(shipment);				
				}			
			}
			if (operations.size() == 0) {
				throw new TrackingException("Invalid tracking number:" + trackingNumber);
			}
			context.put("operations", operations);
			return context;
		}
		
		@Override
		protected HttpResponse performRequest() throws URISyntaxException, IOException {
			// Sends a browser-like form POST with the tracking number in chronoNumbers and en_GB
			// as the language, executed on the plain client without an HttpContext.
			HttpPost post = getPostRequest();
			post.setHeader("Referer", "http://www.chronopost.fr/transport-express/livraison-colis/tracking");
			post.setHeader("Origin", "http://www.chronopost.fr");
			post.setHeader("Content-Type", "application/x-www-form-urlencoded");
			post.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
			post.setHeader("Accept-Language", "en-US,en;q=0.8,tr;q=0.6");
			
			List <NameValuePair> nvps = new ArrayList <NameValuePair>(6);
			nvps.add(new BasicNameValuePair("chronoNumbers", trackingNumber));
			nvps.add(new BasicNameValuePair("original_method", "post"));
			nvps.add(new BasicNameValuePair("lang", "en_GB"));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps);
			post.setEntity(entity);
			post.setURI(new URI("http://www.chronopost.fr/expedier/inputLTNumbersNoJahia.do"));
			HttpResponse resp = httpClient.execute(post);
			return resp;
		}
	}
}
