/*
 * Tracks a shipment through two JSON endpoints of one service, on a background task. track only
 * starts a PTTKargoAsyncTask and returns null, so results reach the user through the task and the
 * ProgressDisplay, not through the return value. performRequest fetches the main document.
 * getVelocityContext, given its body, first calls addLocalOperations to fetch and copy a second
 * document, then adds the events from the main document's "dongu" array. Both requests share one
 * HttpClient and HttpContext, and both are trimmed by adjustHeaders.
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

public class PTTYurtDisiKargo2 extends AbstractShippingCompany {
	/**
	 * Holds the most recent task started by track; each call replaces it.
	 */
	protected PTTKargoAsyncTask pttKargoAsyncTask;
	
	public PTTYurtDisiKargo2() {
		// A number matches if it is two letters, nine digits and two letters (AB123456789CD), or
		// thirteen digits, or two letters followed by eleven digits.
		tnPattern = "[a-zA-Z]{2}\\d{9}[a-zA-Z]{2}|\\d{13}|[a-zA-Z]{2}\\d{11}";
		cssFileName = "ptt.css";
		id = 73;
		companyNameResourceId = R.string.pttKargo_eski;
		htmlResponseEncoding = "ISO-8859-9";
		companyLogoResourceId = R.drawable.pttkargo;
	}

	@Override
	public HttpResponse track(String trackingNumber, String captcha, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay)
			throws TrackingException {
		// No captcha is needed here, so the captcha argument is ignored; the task runs
		// asynchronously and null is returned at once.
		pttKargoAsyncTask = new PTTKargoAsyncTask(this, trackingNumber, httpClient, httpContext, progressDisplay);
		pttKargoAsyncTask.execute();
		return null;
	}

	class PTTKargoAsyncTask extends TrackingAsyncTask {

		PTTKargoAsyncTask(ShippingCompany shippingCompany, String trackingNumber, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) {
			super(shippingCompany, trackingNumber, progressDisplay, httpClient, httpContext);
		}

		@Override
		protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
			VelocityContext velocityContext = super.getVelocityContext(responseFromServer);
			JSONObject jsonObject = new JSONObject(responseFromServer);
			
			// Runs before the main events are added, so the second document's fields and events
			// reach the context first; if that request fails, the main events are still added.
			addLocalOperations();
			
			// getJSONArray throws JSONException when the key is missing, and that exception
			// propagates out of getVelocityContext.
			JSONArray dongu = jsonObject.getJSONArray("dongu");
			// Passes the key names read from each "dongu" entry; null fills the slots for which
			// this response supplies no key.
			addToVelocityContext(dongu, -100, "tarih", null, "yapilanIslem", null, "islemYeri", "ofis");
			
			return velocityContext;
		}

		@Override
		protected HttpResponse performRequest() throws URISyntaxException, IOException {
			HttpGet getRequest = getGetRequest();
			// The same header trimming is applied to the second request in addLocalOperations.
			adjustHeaders(getRequest);
			// The tracking number is formatted into the query string as is, without URL encoding.
			setURL(getRequest, String.format("https://pttws.ptt.gov.tr/cepptt/mssnvrPttaceaemaa/gonderitakipvepostakod/yurtDisiKargoSorgulaMSAEHPREMHMRGBAGDOGMAMA?barkod=%s", trackingNumber));			
		    return httpClient.execute(getRequest, httpContext);			
		}

		/**
		 * Overrides the user agent and drops four headers that getGetRequest may have set;
		 * removeHeaders does nothing when a header is absent.
		 */
		private void adjustHeaders(HttpGet getRequest) {
			setHeader(getRequest, "user-agent", "android");
			getRequest.removeHeaders("Accept");
			getRequest.removeHeaders("Pragma");
			getRequest.removeHeaders("Accept-Language");
			getRequest.removeHeaders("Content-Type");
			
		}
		
		// Adds the domestic events; failures are only logged
		private void addLocalOperations() {
			try {
				HttpGet getRequest = getGetRequest();
				adjustHeaders(getRequest);
				setURL(getRequest, String.format("https://pttws.ptt.gov.tr/cepptt/mssnvrPttaceaemaa/gonderitakipvepostakod/gonderisorgu2MSAEHPREMHMRGBAGDOGMAMA?barkod=%s", trackingNumber));
				HttpResponse response = httpClient.execute(getRequest, httpContext);			
				String responseFromServer = getRequestBodyAsString(response);
				// Any failure from here on, such as a non-JSON body or a missing "dongu" key,
				// lands in the catch below, so fields set before it stay and later ones are
				// skipped.
				JSONObject jsonObject = new JSONObject(responseFromServer);
				setReceiverName(jsonObject, "ALICI");
				setSenderName(jsonObject, "GONDEREN");
				setDeliveryType(jsonObject, "GONUCR");
				setPackaging(jsonObject, "GR");
				setSignatureName(jsonObject, "TESALAN");
				JSONArray dongu = jsonObject.getJSONArray("dongu");
				// This endpoint uses upper-case event keys, and its last slot is null where the
				// main call passes "ofis".
				addToVelocityContext(dongu, -100, "ITARIH", null, "ISLEM", null, "IMERK", null);
				
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
		
	}
	
}
