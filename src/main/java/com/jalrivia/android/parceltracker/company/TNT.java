/*
 * Tracks TNT shipments by nine- or ten-digit numbers. Each lookup uses a search type: CON for
 * consignments, REF for references. The task always asks with CON first. If that reply shows the
 * exception image or has fewer than four top-level body tables, it asks again with REF. It then
 * reads the third top-level table: a details table fills the shipment, destination, delivery and
 * signature keys, and a later table yields one ShipmentOperation per row after the header.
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

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HttpContext;
import org.apache.velocity.VelocityContext;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TNT extends AbstractShippingCompany {

	@Override
	public TRACKING_NUMBER_MATCH isMatch(String trackingNumber) {
		
		// Nine digits such as "123456789" or ten such as "1234567890" match; any other length or
		// any non-digit does not.
		if (trackingNumber.matches("\\d{9}") || trackingNumber.matches("\\d{10}")) {
			return TRACKING_NUMBER_MATCH.EXACT_MATCH;
		} 
		
		return TRACKING_NUMBER_MATCH.DOES_NOT_MATCH;
	}

	@Override
	public int getCompanyLogo(Resources resource) {
		return R.drawable.tnt;
	}

	@Override
	public String getHeaderImageName() {
		return "yurtici_kargo_large.png";
	}

	@Override
	public String getCSSFileName() {
		return "tnt.css";
	}

	private String getSearchTypeFromTrackingNumber(String trackingNumber) {
		// CON for consignment and REF for reference
		if (trackingNumber.length() == 9 || trackingNumber.length() == 13) {
			return "CON";
		}
		
		return "REF";
	}

	@Override
	public String getMoreInfoLink(String trackingNumber) {
		String searchTypeFromTrackingNumber = getSearchTypeFromTrackingNumber(trackingNumber);
		
		// Both placeholders are filled by string replacement, and the response language and
		// country stay fixed at tr.
		return "http://www.tnt.com/webtracker/tracking.do?cons=#{TN}&searchType=#{TYPE}&respLang=tr&respCountry=tr"
				.replace("#{TN}", trackingNumber)
				.replace("#{TYPE}", searchTypeFromTrackingNumber);
	}

	@Override
	public int getId() {
		return 14;
	}

	@Override
	public String getHelpText(Resources resources) {
		return resources.getString(R.string.kargo_numbarasi_formati_tnt);
	}

	@Override
	public String getCompanyName(Resources resources) {
		return resources.getString(R.string.tnt);
	}

	@Override
	public HttpResponse track(String trackingNumber, String captchaCode,
			HttpClient httpClient, HttpContext httpContext,
			ProgressDisplay progressDisplay) throws TrackingException {
		
		// track does not use getSearchTypeFromTrackingNumber; the task's performRequest always
		// starts with CON.
		TNTAsyncTask tntAsyncTask = new TNTAsyncTask(this, trackingNumber, httpClient, progressDisplay);
		tntAsyncTask.execute("http://www.tnt.com/webtracker/tracking.do?cons=#{TN}&searchType=#{TYPE}&respLang=tr&respCountry=tr");
		return null;
	}

	@Override
	public String getHtmlResponseEncoding() {
		return "UTF-8";
	}

	class TNTAsyncTask extends TrackingAsyncTask {

		private HttpClient httpClient;
		private String trackingNumber;

		TNTAsyncTask(ShippingCompany shippingCompany, String trackingNumber, HttpClient httpClient, ProgressDisplay progressDisplay) {
			super(shippingCompany, trackingNumber, progressDisplay);
			this.trackingNumber = trackingNumber;
			this.httpClient = httpClient;
		}

		@Override
		protected VelocityContext getVelocityContext(String responseFromServer)
				throws Exception {
			VelocityContext velocityContext = super.getVelocityContext(responseFromServer);
			Document document;
			
			// The exception image marks a failed consignment search, so the CON reply is discarded
			// and a REF reply is parsed instead.
			if (responseFromServer.contains("/webtracker/common/images/exception.gif")) {
				// search with reference number
				responseFromServer = performRequestForReferenceNumber();
			} 
			
			document = Jsoup.parse(responseFromServer);
			Elements tables = document.select("body > table");
			
			// If the reply parsed here still has fewer than four top-level tables, REF is
			// requested again, even when the REF request above has already been made.
			if(tables.size() < 4) {
				// search with reference number
				document = Jsoup.parse(performRequestForReferenceNumber());
				tables = document.select("body > table");
			}
			
			// Needs at least three top-level tables, or get(2) throws.
			Element resultTable = tables.get(2);
			// jsoup's select also matches the element itself, so index 0 is resultTable and index
			// 2 is the second table nested in it, in document order.
			Elements subResultTable = resultTable.select("table");
			
			Element tableDetails = subResultTable.get(0);
			putOperationDetailsToVelocityContext(velocityContext, tableDetails);
			
			Element operationsTable = subResultTable.get(2);
			Elements operationElements = operationsTable.select("tr");
			
			List<ShipmentOperation> shipmentOperationList = new ArrayList<ShipmentOperation>(operationElements.size());
			// Row 0 is a header, and every later row needs at least four cells.
			for (int i = 1; i < operationElements.size(); i++) {
				Element tableRow = operationElements.get(i);
				Elements rowData = tableRow.select("td");
				
				String date = rowData.get(0).text();
				String time = rowData.get(1).text();
				String location = rowData.get(2).text();
				String operation = rowData.get(3).text();
				
				ShipmentOperation shipmentOperation = new ShipmentOperation(date + " " + time, operation, location);
				shipmentOperationList.add(shipmentOperation);
				
				// Status comes from the first data row's operation.
				if (i == 1) {
					velocityContext.put("status", operation);
				}
			}
			velocityContext.put("operations", shipmentOperationList);
			return velocityContext;
		}

		private void putOperationDetailsToVelocityContext(
				VelocityContext velocityContext, Element tableDetails) {
			// operation details
			Elements detailRows = tableDetails.select("tr");
			
			// Details are read from rows 3 to 6, cell 1 each, so the table needs at least seven
			// rows of two or more cells.
			String pickUpDate = detailRows.get(3).select("td").get(1).text();
			velocityContext.put("shipmentDate", pickUpDate);
			
			String destination = detailRows.get(4).select("td").get(1).text();
			velocityContext.put("arrivalBranch", destination);
			
			String deliveryDate = detailRows.get(5).select("td").get(1).text();
			velocityContext.put("deliveryDate", deliveryDate);
			
			String signatureName = detailRows.get(6).select("td").get(1).text();
			velocityContext.put("signatureName", signatureName);
		}

		/**
		 * Runs the REF search and returns its body as text, for the fallbacks in
		 * getVelocityContext.
		 */
		private String performRequestForReferenceNumber() throws IOException, URISyntaxException {
			String responseFromServer;
			HttpResponse response = performRequest("REF");
			responseFromServer = getRequestBodyAsString(response);
			return responseFromServer;
		}

		@Override
		protected HttpResponse performRequest() throws URISyntaxException, IOException {
			// The default search type is CON; REF is used only by the fallback.
			return performRequest("CON");
		}

		protected HttpResponse performRequest(String searchType) throws URISyntaxException,
				IOException {
			HttpGet request = getGetRequest();
			request.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
			request.setURI(new URI(
					"http://www.tnt.com/webtracker/tracking.do?cons=#{TN}&searchType=#{TYPE}&respLang=tr&respCountry=tr"
							.replace("#{TN}", trackingNumber)
							.replace("#{TYPE}", searchType)));
			// Executed without an HttpContext.
			HttpResponse response = httpClient.execute(request);
			return response;
		}

	}
	
}
