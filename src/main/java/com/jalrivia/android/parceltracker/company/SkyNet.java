/*
 * Tracks SkyNet parcels whose numbers are exactly twelve digits, setting its pattern, stylesheet,
 * id and resources through inherited fields in the constructor. A call to track starts a
 * SkyNetAsyncTask and returns at once, so results come back only through that task. The task sends
 * a GET with the number in the query, then reads the reply's nested tables. It rejects the number
 * unless there are more than three, and passes the rows of the fourth, with fixed index arguments,
 * to addToVelocityContext.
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

public class SkyNet extends AbstractShippingCompany {

	
	/**
	 * Holds the task from the latest track call, and each new call replaces it.
	 */
	protected SkyNetAsyncTask skyNetAsyncTask;
	
	public SkyNet(){
		tnPattern = "\\d{12}";
		cssFileName = "skynet.css";
		id = 38;
		companyNameResourceId = R.string.skyent;
		companyLogoResourceId = R.drawable.skynet;
	}
	
	@Override
	public HttpResponse track(String trackingNumber, String captchaCode,
			HttpClient httpClient, HttpContext httpContext,
			ProgressDisplay progressDisplay) throws TrackingException {
		// The caller's HttpContext goes into the task, so the request at the end of performRequest
		// runs within that same context.
		skyNetAsyncTask = new SkyNetAsyncTask(this, trackingNumber, httpClient, httpContext, progressDisplay);
		skyNetAsyncTask.execute();
		// Returns null because results are delivered by the async task and not by this method.
		return null;
	}

	static class SkyNetAsyncTask extends TrackingAsyncTask {

		SkyNetAsyncTask(ShippingCompany shippingCompany, String trackingNumber, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) {
			super(shippingCompany, trackingNumber, progressDisplay,	httpClient, httpContext);
		}

		@Override
		protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {

			VelocityContext velocityContext = super.getVelocityContext(responseFromServer);

			Document document = Jsoup.parse(responseFromServer);

			// "table table" matches only tables nested inside another table, in document order.
			Elements infoTable = document.select("table table");


			if(infoTable.size() <= 3) { // 3 or fewer tables means it's not a valid TN
				throw new TrackingException("Invalid Tracking Number:" + trackingNumber);
			}

			// Index 3 is the fourth nested table, and the size check above guarantees it exists:
			// with exactly four nested tables, size 4 > 3 passes and get(3) is the last one.
			Elements informationElements = infoTable.get(3).select("tr");

			addToVelocityContext(informationElements, 1, 0, 1, 2, -1, 3, -1);

			return velocityContext;
		}

		@Override
		protected HttpResponse performRequest() throws URISyntaxException, IOException {

			HttpGet request = getGetRequest();
			setContentTypeHtml(request);

			// The number fills the textfield query parameter, and radiobutton is always sent as
			// SB.
			setURL(request, String.format(
					"https://iskynettrack.skynetwwe.info/ShipmentTrackSingle.aspx?textfield=%s&radiobutton=SB",
					trackingNumber));
			
			return httpClient.execute(request, httpContext);
		}
	}

}
