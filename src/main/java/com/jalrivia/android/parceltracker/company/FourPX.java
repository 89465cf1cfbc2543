/*
 * Tracks 4PX shipments through a JSON endpoint that needs a captcha. getCaptchaURL gives the image
 * the user must read, and track passes the typed captcha to a FourPXAsyncTask. That task's
 * performRequest posts the number and captcha as form fields, and its getVelocityContext turns the
 * JSON reply into track rows or an error. The constructor sets a pattern of 13 word characters, id
 * 105, and the display and help resources.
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
import org.json.JSONArray;
import org.json.JSONObject;

public class FourPX extends AbstractShippingCompany {


	public FourPX() {
		this.tnPattern = "\\w{13}";
		this.cssFileName = "fourpx.css";
		this.id = 105;
		this.companyNameResourceId = R.string.four_px;
		this.companyLogoResourceId = R.drawable.fourpx;
		this.helpTextResourceId = R.string.four_px_phone;
	}

	private static String HOST = "http://xoms.4px.com/";

	@Override
	public String getCaptchaURL(String trackingNo, ProgressDisplay progressDisplay) {
		// The address does not depend on the tracking number; the same image endpoint serves every
		// query.
		return HOST + "base/verification_code/get_image";
	}

	@Override
	public HttpResponse track(String trackingNo, String captcha, HttpClient client, HttpContext httpContext,
							  ProgressDisplay progressDisplay) throws TrackingException {
		FourPXAsyncTask task = new FourPXAsyncTask(this, trackingNo, captcha, client, httpContext, progressDisplay);
		task.execute();
		return null;
	}


	/**
	 * The client and context go to the five-argument base constructor, so only the captcha is kept
	 * here.
	 */
	private static class FourPXAsyncTask extends TrackingAsyncTask {

		private final String captcha;


		FourPXAsyncTask(ShippingCompany company, String trackingNo, String captcha, HttpClient client, HttpContext httpContext,
                        ProgressDisplay progressDisplay) {
			super(company, trackingNo, progressDisplay, client,  httpContext);
			this.captcha = captcha;
		}

		@Override
		protected VelocityContext getVelocityContext(String responseBody) throws Exception {
			VelocityContext ctx = super.getVelocityContext(responseBody);
			JSONObject response =  new JSONObject(responseBody);
			//Response e.g.: {"msg":"...","data":[{"tracks":[]}]}
			String msg = response.getString("msg");
			// org.json's getString throws when "msg" is missing and returns the text "null" for a
			// JSON null. A blank or "null" message therefore counts as success, and any other text
			// becomes the exception message.
			if(msg != null && !"".equals(msg.trim()) && !"null".equals(msg.trim()))
				throw new TrackingException(msg);

			JSONArray dataResponse =response.getJSONArray("data");
			// getJSONObject(0) throws a JSONException when "data" is an empty array; only the
			// first data entry is read.
			JSONArray tracks =dataResponse.getJSONObject(0).getJSONArray("tracks");
			
			// Passes the names of the JSON fields that each element of tracks is read from.
			addToVelocityContext(tracks, 0,"time", null, "standardAction", "tkCode", "address", null);

			return ctx;
		}

		@Override
		protected HttpResponse performRequest() throws URISyntaxException, IOException {
			HttpPost request = getPostRequest();

			setURL(request, HOST +  "home/track/query");
			setFormFields(request, "trackNums", trackingNumber, "trackVerificationCode", captcha);

			return httpClient.execute(request, httpContext);
		}
	}
}
