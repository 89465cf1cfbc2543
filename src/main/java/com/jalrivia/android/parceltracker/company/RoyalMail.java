/*
 * Tracks parcels by scraping a tracking web form. RoyalPostAsyncTask first loads the form page to
 * read its hidden fields, then posts the uppercased number together with the form_build_id from
 * that page. It reads the rows of the result table into template data, and fails when there are
 * none.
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
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.protocol.HttpContext;
import org.apache.velocity.VelocityContext;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class RoyalMail extends AbstractShippingCompany {

	@Override
	public HttpResponse track(final String trackingNumber, final String captcha, final HttpClient httpClient, final HttpContext httpContext, final ProgressDisplay progressDisplay) throws TrackingException {
		// The number is uppercased with a fixed locale before it is sent; the task renders the
		// response, so null is returned.
		final RoyalPostAsyncTask royalPostAsyncTask = new RoyalPostAsyncTask(this, trackingNumber.toUpperCase(Locale.ENGLISH), httpClient, httpContext, progressDisplay);
		royalPostAsyncTask.execute();
		return null;
	}

	public RoyalMail() {
		// Two uppercase letters, nine digits and "GB", e.g. "AB123456789GB"; no help text resource
		// is set.
		tnPattern = "[A-Z]{2}\\d{9}GB";
		cssFileName = "royal.css";
		id = 20;
		companyNameResourceId = R.string.royal_mail;
		companyLogoResourceId = R.drawable.royal_mail;
	}

	class RoyalPostAsyncTask extends TrackingAsyncTask {

		private HttpClient httpClient;
		private final HttpContext httpContext;
		private String trackingNumber;

		/**
		 * The three-argument super constructor is used, so client, context and the uppercased
		 * number are kept in this task's own fields.
		 */
		RoyalPostAsyncTask(final ShippingCompany shippingCompany, final String trackingNumber, final HttpClient client, final HttpContext httpContext, final ProgressDisplay progressDisplay) {
			super(shippingCompany, trackingNumber, progressDisplay);
			this.trackingNumber = trackingNumber;
			httpClient = client;
			this.httpContext = httpContext;
		}

		@Override
		protected VelocityContext getVelocityContext(final String responseFromServer) throws Exception {
			final VelocityContext velocityContext = super.getVelocityContext(responseFromServer);
			final Document doc = Jsoup.parse(responseFromServer);
			final Elements rows = doc.select(".sticky-enabled tbody tr");
			// Rows are handed on before the empty check, so an empty table still reaches
			// addToVelocityContext and then fails below.
			this.addToVelocityContext(rows, 0, 0, 1, 2, -1, 3, -1);
			velocityContext.put("hideDetails", true);
			if(rows.size() == 0) {
				throw new TrackingException("Can not track:" + trackingNumber);
			}
			return velocityContext;
		}

		@Override
		protected HttpResponse performRequest() throws URISyntaxException, IOException {
			try {
				final String URL = "http://www.royalmail.com/trackdetails";
				HttpGet httpGet = getGetRequest();
				httpGet.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
				setURL(httpGet, URL);
				// the form page supplies the hidden form_build_id needed by the post
				final HttpResponse getResponse = httpClient.execute(httpGet);
				final String getResponseBody = this.getRequestBodyAsString(getResponse);
				// The form page's hidden inputs are collected by name; only form_build_id is sent
				// back.
				final Map<String, String> hiddenFields = this.getHiddenFormElements(getResponseBody);
				HttpPost httpPost = getPostRequest();
				setURL(httpPost, URL);
				httpPost.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
				httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
				httpPost.setHeader("Origin", "http://www.royalmail.com");
				httpPost.setHeader("Host", "www.royalmail.com");
				httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
				httpPost.setHeader("Referer", URL);
				// Fields go in name, value order: the number, the submit label, the form id and
				// the build id read from the form page.
				this.setFormFields(httpPost, "tracking_number", trackingNumber, "op", "Track item", "form_id", "bt_tracked_trace_trace_form", "form_build_id", hiddenFields.get("form_build_id"));
				return httpClient.execute(httpPost, httpContext);
			} catch (final Exception e) {
				throw new TrackingException("Can not track:" + trackingNumber, e);
			}
		}
	}

}
