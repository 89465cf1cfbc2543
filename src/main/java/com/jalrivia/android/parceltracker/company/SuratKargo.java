/*
 * Tracks Sürat Kargo parcels by overriding accessor methods directly, where other carriers set
 * inherited fields. A call to track starts an inner task and returns null. The task POSTs to a URL
 * that carries the number in its query, then fills the Velocity context in two passes. The first
 * pass reads the first ten elements with class nerede_yazi by position, for sender, branches and
 * receiver. The second reads the rows of the results grid table, for dates, status and the
 * operations list.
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.protocol.HttpContext;
import org.apache.velocity.VelocityContext;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class SuratKargo extends AbstractShippingCompany {

	
	@Override
	public TRACKING_NUMBER_MATCH isMatch(String trackingNumber) {
		// One character that is not r or R, then eleven word characters, twelve in total;
		// matches() needs the whole string. "123456789012" matches, "R12345678901" does not, and
		// since [^rR] is not limited to word characters a leading "-" also passes.
		String regEx = "[^rR]\\w{11}";
		
		if (trackingNumber.matches(regEx)) {
			return TRACKING_NUMBER_MATCH.EXACT_MATCH;
		}
		return TRACKING_NUMBER_MATCH.DOES_NOT_MATCH;
	}

	@Override
	public int getCompanyLogo(Resources resource) {
		return R.drawable.suratkargo;
	}

	@Override
	public String getCompanyName(Resources resources) {
		return resources.getString(R.string.suratKargo);
	}

	@Override
	public HttpResponse track(String trackingNumber, String captchaCode, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay)
			throws TrackingException {
		SuratKargoAsyncTask suratKargoAsyncTask = new SuratKargoAsyncTask(this,
																			trackingNumber, 
																			httpClient,
																			progressDisplay);
		// The task is not kept anywhere, so track has nothing to return and the results arrive
		// through the task.
		suratKargoAsyncTask.execute("http://www.suratkargo.com.tr/?p=kargom_nerede_post&TakipNo=");
		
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
		return "surat.css";
	}

	@Override
	public String getMoreInfoLink(String trackingNumber) {
		return "http://www.suratkargo.com.tr/?p=kargom_nerede_post&TakipNo=" + trackingNumber;
	}

	@Override
	public int getId() {
		return 4;
	}

	@Override
	public String getHelpText(Resources resources) {
		return resources.getString(R.string.kargo_numbarasi_formati_surat);
	}

	/**
	 * As an inner class it keeps a reference to the enclosing SuratKargo. It stores its own
	 * httpClient because the super constructor used here takes no client.
	 */
	class SuratKargoAsyncTask extends TrackingAsyncTask {

		private HttpClient httpClient;

		SuratKargoAsyncTask(ShippingCompany shippingCompany, String trackingNumber, HttpClient httpClient, ProgressDisplay progressDisplay) {
			super(shippingCompany, trackingNumber, progressDisplay);
			this.httpClient = httpClient;
		}

		@Override
		protected VelocityContext getVelocityContext(String responseFromServer)
				throws Exception {
			// Starts from the base context and adds this carrier's keys on top of it.
			VelocityContext velocityContext = super.getVelocityContext(responseFromServer);
			Document document = Jsoup.parse(responseFromServer);
			// Cells are taken purely by position, so the page needs at least ten .nerede_yazi
			// elements in this order; with fewer, get throws IndexOutOfBoundsException.
			Elements dataCells = document.select(".nerede_yazi");
			String senderName = dataCells.get(0).text();
			String senderAddress = dataCells.get(1).text();
			String senderTel = dataCells.get(2).text();
			
			String departingBranch = dataCells.get(3).text();
			String departingBranchTel = dataCells.get(4).text();
			
			String receiverName = dataCells.get(5).text();
			String receiverAddress = dataCells.get(6).text();
			String receiverTel = dataCells.get(7).text();
			
			String arrivalBranch = dataCells.get(8).text();
			String arrivalBranchTel = dataCells.get(9).text();
			
			velocityContext.put("senderName", senderName);
			// The phone goes in parentheses with no space, so address "Main St" and phone "555"
			// give "Main St(555)".
			velocityContext.put("senderAddress", senderAddress + "(" + senderTel + ")");
			
			velocityContext.put("departingBranch", departingBranch);
			velocityContext.put("departingBranchTel", departingBranchTel);
			
			velocityContext.put("receiverName", receiverName);
			velocityContext.put("receiverAddress", receiverAddress + "(" + receiverTel + ")");
			
			velocityContext.put("arrivalBranch", arrivalBranch);
			velocityContext.put("arrivalBranchTel", arrivalBranchTel);
			
			setShipmentOperationListOnVelocity(velocityContext, document);
			return velocityContext;
		}
		
		private void setShipmentOperationListOnVelocity(VelocityContext velocityContext, Document document) {
			// Row 0 of the grid is skipped by the loop below, which starts at index 1.
			Elements resultList = document.select("table.results_grid_table tr");
			// The capacity counts the skipped first row too, so it is one larger than needed.
			List<ShipmentOperation> shipmentOperationList = new ArrayList<ShipmentOperation>(resultList.size());
			for (int i = 1; i < resultList.size(); i++) {
				Elements tdList = resultList.get(i).select("td");
				// Only the first data row supplies the shipment date (cell 1), the signature (cell
				// 5) and an initial status (cell 4).
				if (i == 1) {
					String shipmentDate = tdList.get(1).text();
					velocityContext.put("shipmentDate", shipmentDate);
					String signatureName = tdList.get(5).text();
					velocityContext.put("signatureName", signatureName);
					String status = tdList.get(4).text();
					velocityContext.put("status", status);
				}
				// Every data row must have at least nine cells, because cell 8 is read for the
				// location.
				String operationDate = tdList.get(3).text();
				String operation = tdList.get(7).text();
				// For the first data row, status is replaced by the operation text from cell 7, so
				// the cell 4 value put above does not remain.
				if (i == 1) {
					velocityContext.put("status", operation);
				}
				String operationLocation = tdList.get(8).text();
				ShipmentOperation shipmentOperation = new ShipmentOperation(operationDate, operation, operationLocation);
				shipmentOperationList.add(shipmentOperation);				
			}
			
			// If the grid has only its first row or is absent, an empty list is stored.
			velocityContext.put("operations", shipmentOperationList);
		}

		@Override
		protected HttpResponse performRequest() throws URISyntaxException,
				IOException {
			HttpPost request = getPostRequest();
			// The number is appended as the TakipNo query value, and the request is executed
			// without an HttpContext.
			request.setURI(new URI("http://www.suratkargo.com.tr/?p=kargom_nerede_post&TakipNo=" + trackingNumber));
			return httpClient.execute(request);
		}
		
	}

}
