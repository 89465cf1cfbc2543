/*
 * Tracks GLS parcels through the GLS group JSON REST service. Each getter is overridden to return
 * a fixed value instead of using base-class fields. track upper-cases the number and starts a
 * GLSAsyncTask. Its performRequest fills a URL template and sends a GET that asks for JSON. Its
 * getVelocityContext reads the status, signature, delivery type and history from the first
 * tuStatus entry into the Velocity context.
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HttpContext;
import org.apache.velocity.VelocityContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class GLS extends AbstractShippingCompany {


	@Override
	public ShippingCompany.TRACKING_NUMBER_MATCH isMatch(String tnNo) {
		// Gives an exact match only for exactly 14 digits: "12345678901234" matches, while 13
		// digits or any letter do not. No partial-match result is ever returned.
		return (tnNo.toUpperCase(Locale.ENGLISH).matches("\\d{14}"))
				? ShippingCompany.TRACKING_NUMBER_MATCH.EXACT_MATCH
				: ShippingCompany.TRACKING_NUMBER_MATCH.DOES_NOT_MATCH;
	}

	@Override
	public int getCompanyLogo(Resources res) {
		return R.drawable.gls;
	}

	@Override
	public String getHeaderImageName() {
		return  "yurtici_kargo_large.png";
	}

	@Override
	public String getCSSFileName() {
		return "gls.css";
	}

	@Override
	public String getMoreInfoLink(String trackingCode) {
		// No external tracking page is offered for this company.
		return null;
	}

	@Override
	public int getId() {
		return 25;
	}

	@Override
	public String getHelpText(Resources res) {
		return res.getString(R.string.kargo_numbarasi_formati_gls);
	}

	@Override
	public String getCompanyName(Resources res) {
		return res.getString(R.string.gls);
	}

	@Override
	public HttpResponse track(String trackingNo, String captcha, HttpClient client,
                              HttpContext httpContext, ProgressDisplay progressDisplay) throws TrackingException {
		// Locale.ENGLISH keeps upper-casing independent of the device language; a Turkish locale,
		// for example, would map "i" to a dotted capital.
		GLSAsyncTask task = new GLSAsyncTask(this, trackingNo.toUpperCase(Locale.ENGLISH), client,  progressDisplay);
		task.execute("https://gls-group.eu/app/service/open/rest/EU/en/rstt001?match=#{TN}&caller=witt002&milis=#{MILIS}");
		return null;
	}



	/**
	 * Keeps its own trackingNumber and httpClient because it uses the three-argument base
	 * constructor.
	 */
	class GLSAsyncTask extends TrackingAsyncTask {

		private String trackingNumber;
		private HttpClient httpClient;

		GLSAsyncTask(ShippingCompany company, String trackingNo,
                              HttpClient client, ProgressDisplay progressDisplay) {
			super(company, trackingNo, progressDisplay);
			this.trackingNumber = trackingNo;
			this.httpClient = client;
		}

		@Override
		protected VelocityContext getVelocityContext(String responseBody) throws Exception {
			VelocityContext ctx = super.getVelocityContext(responseBody);

			JSONObject jsonResponse = new JSONObject(responseBody);

			// optJSONArray gives null instead of throwing when "tuStatus" is missing or is not an
			// array. The next check turns that case, and an empty array, into a TrackingException.
			JSONArray tuStatusArr = jsonResponse.optJSONArray("tuStatus");
			//Only the first entry is used
			if (tuStatusArr == null || tuStatusArr.length() < 1) {
				throw new TrackingException("Invalid tracking number:" + trackingNumber);
			}

			JSONObject tuStatus = (JSONObject) tuStatusArr.get(0);

			// These get calls throw if "progressBar" or "statusText" is absent, so a reply without
			// a status fails parsing.
			JSONObject progressBar = (JSONObject) tuStatus.get("progressBar");
			String status = progressBar.getString("statusText");
			ctx.put("status", status);

			// The signature is optional: an absent object or an empty value leaves "signatureName"
			// unset in the context.
			JSONObject signatureObject = tuStatus.optJSONObject("signature");
			if(signatureObject != null) {
				String signatureName = signatureObject.getString("value");
				if (signatureName != null && signatureName.length() > 0) {
					ctx.put("signatureName", signatureName);
				}
			}

			JSONArray infos = (JSONArray) tuStatus.get("infos");
			String deliveryType =  "";
			if (infos.length() > 0) {
				deliveryType = deliveryType + ((JSONObject) infos.get(0)).getString("value");
			}
			if (infos.length() > 1) {
				// The second info value goes first: values "A" and "B" give "B, A", a single entry
				// gives "A", and no entries give "".
				deliveryType = ((JSONObject) infos.get(1)).getString("value")  + ", " + deliveryType;
			}
			ctx.put("deliveryType", deliveryType);

			JSONArray casHistory = (JSONArray) tuStatus.get("history");
			List<ShipmentOperation> operations = new ArrayList<ShipmentOperation>(casHistory.length());

			for (int i = 0 ; i < casHistory.length(); i++) {
				JSONObject tmpObj = (JSONObject) casHistory.get(i);
				String action = tmpObj.getString("evtDscr");
				String date = tmpObj.getString("date");
				String time = tmpObj.getString("time");
				date = date + " " + time;
				JSONObject addressObj = tmpObj.getJSONObject("address");
				String country = addressObj.getString("countryDescription");
				String city = addressObj.getString("city");
				// The location is "country / city", e.g. "Germany / Neuenstein", or only the
				// country when the city is empty.
				String location = country;
				if (city != null && city.length() > 0) {
					location = country + " / " + city;
				}
				ShipmentOperation operation = new ShipmentOperation(date, action, location);
				operations.add(operation);
			}
			ctx.put("operations", operations);

			return ctx;
		}

		@Override
		protected HttpResponse performRequest() throws URISyntaxException, IOException {
			HttpGet request = getGetRequest();

			request.setHeader("Accept", "application/json");
			String uri = "https://gls-group.eu/app/service/open/rest/EU/en/rstt001?match=#{TN}&caller=witt002&milis=#{MILIS}";
			String trackingUri = uri.replace("#{TN}", trackingNumber);
			// The current time in milliseconds fills #{MILIS}, so each request URL is different
			// even for the same number.
			trackingUri = trackingUri.replace("#{MILIS}", String.valueOf(System.currentTimeMillis()));
			request.setURI(new URI(trackingUri));

			// Executed without the HttpContext, so the request uses only the client's own state.
			HttpResponse response = httpClient.execute(request);
			return response;
		}
	}

	@Override
	public String getHtmlResponseEncoding() {
		// Response bodies are decoded as UTF-8.
		return "UTF-8";
	}
}
