/*
 * Tracks parcels of this carrier by posting the number to its English tracking form and reading
 * the event table from the HTML reply. The constructor fills inherited settings, including a
 * case-sensitive pattern of two capital letters, nine digits and BR. track creates a
 * CorreiosAsynchTask with the client, context and captcha, starts it and returns null. The task's
 * performRequest sends the POST, and getVelocityContext splits each table row into time, location
 * and description.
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
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.protocol.HttpContext;
import org.apache.velocity.VelocityContext;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Correios extends AbstractShippingCompany {
	
	/**
	 * Holds the task from the latest track call; a new call overwrites it.
	 */
	protected CorreiosAsynchTask correiosAsynchTask;
	
	public Correios() {
		tnPattern = "[A-Z][A-Z]\\d{9}BR";
		cssFileName = "correios.css";			
		id = 65;
		companyNameResourceId = R.string.correios;
		helpTextResourceId = R.string.kargo_numbarasi_formati_thailand_post;
		companyLogoResourceId = R.drawable.correios;
	}	
	
	@Override
	public HttpResponse track(String trackingNumber, String captcha,
			HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay)
			throws TrackingException {		
		correiosAsynchTask = new CorreiosAsynchTask(this, trackingNumber, captcha, httpClient, httpContext, progressDisplay);
		correiosAsynchTask.execute();
		return null;
	}

	class CorreiosAsynchTask extends TrackingAsyncTask {
		
		private final String captcha;

		CorreiosAsynchTask(ShippingCompany shippingCompany, String trackingNumber, String captcha, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) {
			super(shippingCompany, trackingNumber, progressDisplay, httpClient, httpContext);
			this.captcha = captcha;
		}
		
		@Override
		protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
			VelocityContext context = super.getVelocityContext(responseFromServer);
			Document doc = Jsoup.parse(responseFromServer);
	        // Any tr in table.listEvent counts for the check below, so a table whose rows all have
	        // fewer than two cells passes it yet adds no operation.
	        Elements details = doc.select("table.listEvent tr");
			if (details.size() == 0) {
				throw new TrackingException("Invalid tracking number:" + trackingNumber);
			}			
			for(Element row : details) {
				Elements tdList = row.select("td");
				// Rows with fewer than two td cells are skipped; cells beyond the second are
				// ignored.
				if (tdList.size() > 1) {
					Element element = tdList.get(0);
					String locationAndTime = cleanText(element.text());	
					// date and time come first, the location follows after the first space past them
					int lastWhiteSpaceIndex = locationAndTime.indexOf(' ', 11);
					// The time ends at the first space at or after index 11. For example,
					// "12/03/2015 14:30 CURITIBA/PR" gives time "12/03/2015 14:30" and location
					// "CURITIBA/PR". Without such a space the whole text is the time and the location
					// is empty.
					String time = lastWhiteSpaceIndex < 0 ? locationAndTime : locationAndTime.substring(0, lastWhiteSpaceIndex);
					String location = lastWhiteSpaceIndex < 0 ? "" : locationAndTime.substring(lastWhiteSpaceIndex + 1, locationAndTime.length());
					// The second cell's cleaned text becomes the description, and the operation is
					// stored with the time first and the location last.
					element = tdList.get(1);
					String description = cleanText(element.text());
					ShipmentOperation shipmentStatus = new ShipmentOperation(time, description, location);			
					addToVelocityContext(shipmentStatus);
				}
			}
			hideDetails();
			return context;
		}
		
		@Override
		protected HttpResponse performRequest() throws URISyntaxException, IOException {
			HttpPost post = getPostRequest();
			setURL(post, "http://www2.correios.com.br/eng/sys/trackingtrace/tTResult.cfm");
			// Sends the number in the objetos field together with the button value Search, with
			// Referer and Origin headers naming the form page and the site.
			setFormFields(post, "objetos", trackingNumber, "btnPesq", "Search");
		    post.setHeader("Referer", "http://www2.correios.com.br/eng/sys/trackingtrace/default.cfm");
		    post.setHeader("Origin", "http://www2.correios.com.br");
			HttpResponse resp = httpClient.execute(post, httpContext);
			return resp;
		}
	}
}
