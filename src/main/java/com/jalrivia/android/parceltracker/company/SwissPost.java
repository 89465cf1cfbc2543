/*
 * Tracks Swiss Post items whose number is two letters, nine digits and CH, matched
 * case-insensitively by upper-casing first. A call to track upper-cases the number and starts a
 * task that GETs the EasyTrack page for it. The task reads the rows of the events_view table body
 * from last to first, turning each into a ShipmentOperation. Short rows become single-column
 * entries, and status is set from the last row on the page. A page with no such rows raises
 * TrackingException.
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
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SwissPost extends AbstractShippingCompany {

	@Override
	public TRACKING_NUMBER_MATCH isMatch(String trackingNumber) {
		// Locale.ENGLISH keeps upper-casing independent of the device locale, so "rr123456789ch"
		// becomes "RR123456789CH" and matches.
		trackingNumber = trackingNumber.toUpperCase(Locale.ENGLISH);
		
		if (trackingNumber.matches("[A-Z]{2}\\d{9}CH")) {
			return TRACKING_NUMBER_MATCH.EXACT_MATCH;
		} 
		
		return TRACKING_NUMBER_MATCH.DOES_NOT_MATCH;
		
	}

	@Override
	public int getCompanyLogo(Resources resource) {
		return R.drawable.swiss_post;
	}

	@Override
	public String getHeaderImageName() {
		return "yurtici_kargo_large.png";
	}

	@Override
	public String getCSSFileName() {
		return "swiss.css";
	}

	@Override
	public String getMoreInfoLink(String trackingNumber) {
		// The #{TN} placeholder is replaced with the number as given; unlike track, this method
		// does not upper-case it.
		return "https://www.post.ch/EasyTrack/submitParcelData.do?p_language=en&VTI-GROUP=1&directSearch=false&formattedParcelCodes=#{TN}"
				.replace("#{TN}", trackingNumber);
	}

	@Override
	public int getId() {
		return 15;
	}

	@Override
	public String getHelpText(Resources resources) {
		return resources.getString(R.string.kargo_numbarasi_formati_swiss_post);
	}

	@Override
	public String getCompanyName(Resources resources) {
		return resources.getString(R.string.swiss_post);
	}

	@Override
	public HttpResponse track(String trackingNumber, String captchaCode, 
								HttpClient httpClient, HttpContext httpContext,
								ProgressDisplay progressDisplay) throws TrackingException {
		
		// Upper-casing here means the request URL and any error message use the upper-case form.
		SwissPostAsyncTask swissPostAsyncTask = new SwissPostAsyncTask(this, trackingNumber.toUpperCase(Locale.ENGLISH), httpClient, progressDisplay);
		swissPostAsyncTask.execute("https://www.post.ch/EasyTrack/submitParcelData.do?p_language=en&VTI-GROUP=1&directSearch=false&formattedParcelCodes=#{TN}");
		return null;
	}

	@Override
	public String getHtmlResponseEncoding() {
		return "UTF-8";
	}

	/**
	 * Its trackingNumber field hides the inherited one but receives the same value, and httpClient
	 * is kept because the super constructor takes no client.
	 */
	class SwissPostAsyncTask extends TrackingAsyncTask {

		private HttpClient httpClient;
		private String trackingNumber;

		SwissPostAsyncTask(ShippingCompany shippingCompany, String trackingNumber, HttpClient httpClient, ProgressDisplay progressDisplay) {
			super(shippingCompany, trackingNumber, progressDisplay);
			this.trackingNumber = trackingNumber;
			this.httpClient = httpClient;
		}

		@Override
		protected VelocityContext getVelocityContext(String responseFromServer)
				throws Exception {
			VelocityContext velocityContext = super.getVelocityContext(responseFromServer);
			Document document = Jsoup.parse(responseFromServer);
			Elements operationElements = document.select("table.events_view tbody tr");

			// No event rows means the page has no tracking data, so the number is reported as
			// invalid.
			if (operationElements.size() == 0) {
				throw new TrackingException("Invalid tracking number:"
						+ trackingNumber);
			}

			List<ShipmentOperation> shipmentOperationList = new ArrayList<ShipmentOperation>(
					operationElements.size());

			// Walks from the last row to the first, so the list is reversed against page order:
			// rows A, B, C are added as C, B, A.
			for (int i = operationElements.size() - 1; i >= 0; i--) {
				Element tableRow = operationElements.get(i);
				Elements rowData = tableRow.select("td");
				
				// A row with fewer than four cells keeps only its first cell's text, so it still
				// needs at least one td.
				if (rowData.size() < 4) {
					ShipmentOperation shipmentOperation = new ShipmentOperation(rowData.get(0).text(), "", "");
					shipmentOperation.setSingleColumn(true);
					shipmentOperationList.add(shipmentOperation);
					continue;
				}

				String date = rowData.get(0).text();
				String time = rowData.get(1).text();
				String location = rowData.get(3).text();
				String operation = rowData.get(2).text();

				// Drops the leading code token: "ITM_EXP_X Delivered" becomes "Delivered", while
				// an operation with no space is left unchanged.
				if (operation.startsWith("ITM_EXP")) {
					int firstSpaceIndex = operation.indexOf(" ");
					if (firstSpaceIndex > -1) {
						operation = operation.substring(firstSpaceIndex,
								operation.length()).trim();
					}
				}

				// The notes come from index 4; a four-cell row has none.
				String notes = rowData.size() > 4 ? rowData.get(4).text() : "";

				// For example, "Delivered" with the note "Left at door" becomes "Delivered -
				// Notes:Left at door".
				if (notes.length() > 0) {
					operation = operation + " - Notes:" + notes;
				}

				ShipmentOperation shipmentOperation = new ShipmentOperation(date + " " + time, operation, location);
				shipmentOperationList.add(shipmentOperation);

				// The first iteration handles the page's last row, so status is its operation; if
				// that row took the single-column path, this loop sets no status.
				if (i == operationElements.size() - 1) {
					velocityContext.put("status", operation);
				}
			}

			// Set to true for every Swiss Post result that gets this far.
			velocityContext.put("hideDetails", true);
			velocityContext.put("operations", shipmentOperationList);
			return velocityContext;
		}

		@Override
		protected HttpResponse performRequest() throws URISyntaxException, IOException {
			HttpGet request = getGetRequest();
			// Sends a browser-style Accept header with the GET.
			request.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");

			request.setURI(new URI(
					"https://www.post.ch/EasyTrack/submitParcelData.do?p_language=en&VTI-GROUP=1&directSearch=false&formattedParcelCodes=#{TN}"
							.replace("#{TN}", trackingNumber)));
			// Executed without an HttpContext, using only the client passed to the task.
			return httpClient.execute(request);
		}

	}
}
