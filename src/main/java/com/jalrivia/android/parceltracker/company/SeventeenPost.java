/*
 * Tracks 17Post shipments by posting the tracking number as form field o_id to the shipment page
 * and scraping the list items of the returned shipment box into operations. track starts a
 * SeventeenPostTrackingAsyncTask and returns null at once; its performRequest builds the POST and
 * its getVelocityContext turns the HTML answer into template values.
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
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.velocity.VelocityContext;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class SeventeenPost extends AbstractShippingCompany {

	/**
	 * Only a string of exactly twelve digits matches, such as 123456789012; eleven or thirteen
	 * digits, spaces or letters do not.
	 */
	@Override
	public TRACKING_NUMBER_MATCH isMatch(String trackingNumber) {
		String regEx = "\\d{12}";
		return trackingNumber.matches(regEx)
                ? TRACKING_NUMBER_MATCH.EXACT_MATCH
                : TRACKING_NUMBER_MATCH.DOES_NOT_MATCH;
	}
	
	@Override
	public int getCompanyLogo(Resources r) {
		return R.drawable.seventeen_post;
	}
	
	@Override
	public String getCSSFileName() {
		return "seventeen.css";
	}
	
	@Override
	public String getMoreInfoLink(String trackingNumber) {
		return "http://17postservice.com/shipment/";
	}
	
	@Override
	public int getId() {
		return 34;
	}
	
	@Override
	public String getHelpText(Resources resources) {
		return resources.getString(R.string.aramex_tracking_number_format);
	}
	
	@Override
	public String getCompanyName(Resources resources) {
		return resources.getString(R.string.seventeen_post);
	}
	
	/**
	 * The captcha argument is unused; the URL given to execute is the same page performRequest
	 * targets, and the method returns null before any result exists.
	 */
	@Override
	public HttpResponse track(
			String trackingNumber,
            String captcha,
			HttpClient httpClient,
			HttpContext httpContext,
			ProgressDisplay progressDisplay) throws TrackingException {
		
		SeventeenPostTrackingAsyncTask seventeenPostTrackingAsyncTask = new SeventeenPostTrackingAsyncTask(this, trackingNumber, 
				httpClient, httpContext, progressDisplay); 
		String companyURL = "http://17postservice.com/shipment/";
		seventeenPostTrackingAsyncTask.execute(companyURL);
		return null ;
	}
	
	
	
	class SeventeenPostTrackingAsyncTask extends TrackingAsyncTask {
		private String trackingNumber;
		private HttpClient httpClient;
		private HttpContext httpContext;
		
		SeventeenPostTrackingAsyncTask(ShippingCompany shippingCompany, 
                                       String trackingNumber, 
                                       HttpClient httpClient,
                                       HttpContext httpContext,
                                       ProgressDisplay progressDisplay) {
			super(shippingCompany, trackingNumber, progressDisplay);
			this.trackingNumber = trackingNumber;
			this.httpClient = httpClient;
			this.httpContext = httpContext;
		}
		
		@Override
		protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
			// The list is checked before the base context is built, so a page without shipment
			// entries fails with a TrackingException naming the number.
			Document document = Jsoup.parse(responseFromServer);
			Elements details = document.select(".shipment_box ul li");
			if(details.isEmpty()){
				throw new TrackingException("Invalid tn for 17Post:"+trackingNumber);
			}
			VelocityContext velocityContext = super.getVelocityContext(responseFromServer);
			List<ShipmentOperation> shipmentOperationList = new ArrayList<ShipmentOperation>(details.size());
			// Items are read from last to first, so the operations list reverses the page order.
			for(int i = details.size() - 1; i >= 0; i--){
				String detailRow = details.get(i).text();
				String date = "";
				String description = detailRow;
				// A row whose first character is 2 is split at its first space into date and
				// description, so "2ab cd" gives date "2ab" and description "cd"; other rows, or a
				// 2-row without a space, keep an empty date and the whole text.
				if(detailRow.charAt(0) == '2'){
					int firstSpaceIndex = detailRow.indexOf(" ");
					if(firstSpaceIndex > -1){
						date = detailRow.substring(0, firstSpaceIndex);
						description = detailRow.substring(firstSpaceIndex + 1, detailRow.length());
					}
				}
				ShipmentOperation shipmentOperation = new ShipmentOperation(date, description, "");
				shipmentOperationList.add(shipmentOperation);
			}
			// Each operation's third field is empty, and locationLabel is blanked to match.
			velocityContext.put("operations", shipmentOperationList);
			velocityContext.put("locationLabel", "");
			return velocityContext;
		}
		
		@Override
		protected HttpResponse performRequest() throws URISyntaxException, IOException {
			HttpResponse response = null; 
			// Starts from the base class's post request and adds form content type plus Origin,
			// Host and Referer headers naming the shipment page.
			HttpPost request = getPostRequest();
			request.setHeader("Content-Type", "application/x-www-form-urlencoded");
			request.setHeader("Origin", "http://17postservice.com");
			request.setHeader("Host", "17postservice.com");
			request.setHeader("Referer", "http://17postservice.com/shipment/");
			
			List<NameValuePair> formParams = new ArrayList<NameValuePair>(3);
			formParams.add(new BasicNameValuePair("o_id", trackingNumber));
			UrlEncodedFormEntity encodedFormEntity = new UrlEncodedFormEntity(formParams);
			request.setEntity(encodedFormEntity);			
			// A fresh BasicHttpContext replaces the one handed to track, so this request shares no
			// context state with earlier ones.
			httpContext = new BasicHttpContext();
			request.setURI(new URI("http://17postservice.com/shipment/"));
			response = httpClient.execute(request, httpContext);
			return response;
		}
	}

	@Override
	public String getHtmlResponseEncoding() {
		return "UTF-8";
	}
}
