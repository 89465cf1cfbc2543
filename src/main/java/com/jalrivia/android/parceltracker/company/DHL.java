/*
 * Tracks express shipments by asking the carrier's JSON tracking service first and, when that
 * answer lacks the expected structure, scraping the German service's HTML page instead. isMatch
 * accepts exactly ten digits; track starts a DHLTrackingAsyncTask and returns null. In the task,
 * performRequest fetches the JSON and getVelocityContext copies optional fields and checkpoints
 * into the context. Any JSONException inside its main block hands the same context to
 * searchDHLGermany, which makes a second request and adds rows from the event table.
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
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HttpContext;
import org.apache.velocity.VelocityContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class DHL extends AbstractShippingCompany {
	
	@Override
	public TRACKING_NUMBER_MATCH isMatch(String trackingNumber) {
	    // Does not use tnPattern: only ten digits pass, with no letters or case folding, so
	    // "1234567890" gives EXACT_MATCH and "123456789" does not.
	    String regEx = "\\d{10}";	    
	    return trackingNumber.matches(regEx) ? TRACKING_NUMBER_MATCH.EXACT_MATCH: TRACKING_NUMBER_MATCH.DOES_NOT_MATCH;	    
	}

	@Override
	public HttpResponse track(String carrierTrackId, String captcha,
			HttpClient httpClient, HttpContext httpContext,
			ProgressDisplay progressDisplay) throws TrackingException {
		DHLTrackingAsyncTask dhlTrackingAsyncTask = new DHLTrackingAsyncTask(this, carrierTrackId, httpClient, httpContext, progressDisplay);
		// The URL argument goes to execute, while the request itself is built in performRequest.
		dhlTrackingAsyncTask.execute("http://www.dhl.com.tr/content/tr/tr/express/tracking.shtml?brand=DHL&AWB=");
		return null;
	}	
	
	public DHL() {
		companyLogoResourceId = R.drawable.dhlkargo;		
		companyNameResourceId = R.string.dhl;
		tnPattern = "[a-zA-Z]{2}\\d{9}TW";
		cssFileName = "dhl.css";			
		id = 9;
		helpTextResourceId = R.string.kargo_numbarasi_formati_thailand_post;
	}	
	
	class DHLTrackingAsyncTask extends TrackingAsyncTask {
		
		/**
		 * These private copies hide the base task's fields for this class's code, and
		 * searchDHLGermany and performRequest read them.
		 */
		private String trackingNumber;
		private  HttpClient httpClient;
        private final HttpContext httpContext;

		DHLTrackingAsyncTask(ShippingCompany shippingCompany, String trackingNumber, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) {
			super(shippingCompany, trackingNumber, progressDisplay);
			this.trackingNumber = trackingNumber;
			this.httpClient = httpClient;
			this.httpContext = httpContext;
		}
		
		@Override
		protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
			VelocityContext context = super.getVelocityContext(responseFromServer);
	        // Parsing runs before the try, so a body that is not JSON at all throws out of this
	        // method rather than reaching the fallback.
	        JSONObject object = new JSONObject(responseFromServer);
	        try{
		        JSONArray resultArray = object.getJSONArray("results");
		        // A missing results array or an empty one makes this fail with JSONException and
		        // sends control to the fallback.
		        JSONObject result = (JSONObject)resultArray.get(0);
		        // Each optional field sits in its own try, so one missing value is skipped without
		        // stopping the rest.
		        try{
		        	setArrivalBranch(result.getJSONObject("destination"), "value");
		        }
		        catch(JSONException ex){		        	
		        }
		        try{
			        setDepartingBranch(result.getJSONObject("origin"), "value");
		        }
		        catch(JSONException ex){
		        }
		        setStatus(result, "description");
		        try{
			        JSONObject pieces = result.getJSONObject("pieces");
			        setDeliveryType(pieces.getString("value") + " " + pieces.getString("label"));
		        }
		        catch(JSONException ex){		        	
		        }
		        // Runs after the pieces text and only when the context already holds a non-null
		        // status, pairing the shipment type with that status.
		        try{
			        String type = result.getString("type");
			        String status = (String)context.get("status");
			        if(status != null)
			        	setDeliveryType(type + " " + status);
		        }
		        catch(JSONException ex){		        	
		        }
		        try{
			        setEstimatedDeliveryDate(result.getJSONObject("edd"), "value");
		        }
		        catch(JSONException ex){
		        }
		        // The next-step text, when present, is added as a single-column row before any
		        // checkpoint.
		        try{
		        	String explanation = result.getString("eventNextStep");
		        	ShipmentOperation shipmentStatus = new ShipmentOperation(explanation, "", "");
					shipmentStatus.setSingleColumn(true);
					addToVelocityContext(shipmentStatus);
		        }
		        catch(JSONException ex){
		        }
		        // A missing checkpoints array also reaches the fallback, after the fields above
		        // may already have been put into the same context.
		        JSONArray checkpoints = result.getJSONArray("checkpoints");
		        for(int i = 0; i < checkpoints.length(); i++){
		        	JSONObject checkpoint = checkpoints.getJSONObject(i);		        	
		        	addSingleRowToVelocityContext(checkpoint, "date", "time", "description", null, "location", null);
		        }		        	
	        }
	        catch(JSONException ex){
	        	//try the German branch
	        	context = searchDHLGermany(trackingNumber, context);	            	        	
	        }
			return context;
		}

		/**
		 * Picks the page language from five supported codes with en as the default and fetches the
		 * events page in the same call on the task's own client and context. It then appends the
		 * table rows to the context it was given and returns that context.
		 */
		private VelocityContext searchDHLGermany(String trackingNumber, VelocityContext context) throws URISyntaxException, IOException {
			HttpGet get = getGetRequest();
			String language = getLanguage(new String[] {"cz", "en", "fr", "nl", "pl"}, "en");		
			String url = "http://nolp.dhl.de/nextt-online-public/set_identcodes.do?lang=%s&idc=%s&rfn=&extendedSearch=true";
			url = String.format(url, language, trackingNumber);
			get.setURI(new URI(url));
			HttpResponse resp = httpClient.execute(get, httpContext);
			String html = getRequestBodyAsString(resp);					    
			Document doc = Jsoup.parse(html);
			Elements details = doc.select("#events tbody tr");
			addToVelocityContext(details, -100, 0, -1, 2, -1, 1, -1);
			hideDetails();
			return context;
		}
		
		@Override
		protected HttpResponse performRequest() throws URISyntaxException, IOException, KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyManagementException {
			// The language code in the query comes from the device's default locale, so the same
			// number can be requested in different languages.
			HttpGet get = getGetRequest();
			String url = "http://www.dhl.com/shipmentTracking?AWB=%s&languageCode=%s";			
			url = String.format(url, trackingNumber, Locale.getDefault().getLanguage());
			get.setURI(new URI(url));
			HttpResponse resp = httpClient.execute(get, httpContext);
			return resp;
		}	
	}
}
