/*
 * Tracks SingaPost items through an XML service: track upper-cases the number and starts
 * SingaPostAsyncTask, whose performRequest posts an XML request carrying it and whose
 * getVelocityContext cuts the tracking-detail XML out of the response, parses it with Jsoup and
 * fills shipment date, item type, packaging and delivery events. Pattern, CSS file, id and
 * resources are set as fields in the constructor instead of through overridden getters.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.velocity.VelocityContext;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SingaPost extends AbstractShippingCompany {

	@Override
	public HttpResponse track(String trackingNumber, 
            String captcha,
			HttpClient httpClient, 
			HttpContext httpContext, 
			ProgressDisplay progressDisplay)
			throws TrackingException {
		SingaPostAsyncTask singaPostAsyncTask = new SingaPostAsyncTask(this,
                trackingNumber.toUpperCase(Locale.ENGLISH),
                httpClient, httpContext, progressDisplay);
		// No URL is passed; performRequest sets its own endpoint.
		singaPostAsyncTask.execute();
		return null;
	}	
	
	/**
	 * Items match R, one letter, nine digits and SG, for example RA123456789SG; the pattern is
	 * kept in tnPattern.
	 */
	public SingaPost() {
		super();
		tnPattern = "R[a-zA-Z]\\d{9}SG";
		cssFileName = "singapore.css";
		id = 12;
		companyNameResourceId = R.string.singa_post;
		companyLogoResourceId = R.drawable.singapore_post;
		helpTextResourceId = R.string.kargo_numbarasi_formati_singapost;
	}	
	
	class SingaPostAsyncTask extends TrackingAsyncTask {
		private HttpClient httpClient;
		private final HttpContext httpContext;

		SingaPostAsyncTask(ShippingCompany shippingCompany,
                           String trackingNumber,
                           HttpClient httpClient,
                           HttpContext httpContext,
                           ProgressDisplay progressDisplay) {
			super(shippingCompany, trackingNumber, progressDisplay);
			this.httpClient = httpClient;
			this.httpContext = httpContext;
		}
			
		@Override
		protected VelocityContext getVelocityContext(
				String responseFromServer)
				throws Exception {
			// Every failure below, including get(0) on a missing ItemTrackingDetail and the
			// TrackingExceptions thrown inside, ends up wrapped in a new TrackingException with
			// the cause attached.
			try{
				VelocityContext velocityContext = super.getVelocityContext(responseFromServer);
				String xmlPart = findXMLPart(responseFromServer);
				// findXMLPart returns null when either marker is missing.
				if(xmlPart == null){
					throw new TrackingException("Can not track:" + trackingNumber);
				}
				Document document = Jsoup.parse(xmlPart);
				Elements xmlSelect = document.select("ItemTrackingDetail");
				Element itemTrackingDetail = xmlSelect.get(0);
				Elements trackingNumberFound = itemTrackingDetail.select("TrackingNumberFound");
				String tnFound = trackingNumberFound.text();
				// The service marks an unknown number with TrackingNumberFound false, which stops
				// tracking here.
				if(tnFound.equals("false")){
					throw new TrackingException("Can not track:" + trackingNumber);
				}
				String postingDate = itemTrackingDetail.select("PostingDate").text();
				// The posting date and each event date pass through formatDateTime before use.
				postingDate = SingaPost.this.formatDateTime(postingDate);
				setShipmentDate(postingDate);
				String itemType = itemTrackingDetail.select("ItemType").text();
				setDeliveryType(itemType);	
				String weight = itemTrackingDetail.select("Weight").text();
				String insuranceValue = itemTrackingDetail.select("InsuredValue").text();
				// Weight 0.5 with insured value 0 gives "Weight:0.5, Insurance:0".
				String packaging = String.format("Weight:%s, Insurance:%s", weight, insuranceValue);
				setPackaging(packaging );				
				Elements itemsTrackingDetailList = itemTrackingDetail.select("DeliveryStatusDetails DeliveryStatusDetail");
				List<ShipmentOperation> shipmentOperationList = new ArrayList<ShipmentOperation>();
				boolean thereIsLocation = false;
				for(Element element : itemsTrackingDetailList){
					String date = element.select("Date").text();
					date = SingaPost.this.formatDateTime(date);
					String location = element.select("Location").text();
					// A "-" location counts as none; locationLabel is blanked only when no event
					// keeps a non-empty location.
					if(location.equals("-")){
						location = "";
					}
					if(location.length() > 0){
						thereIsLocation = true;
					}
					String details = element.select("Details").text();
					// Empty Details falls back to StatusDescription, and one leading dash is
					// removed, so "-Delivered" becomes "Delivered".
					if(details.length() == 0){
						details = element.select("StatusDescription").text();
					}
					if(details.startsWith("-")){
						details = details.substring(1);
					}
					ShipmentOperation shipmentOperation = new ShipmentOperation(date, details, location);
					shipmentOperationList.add(shipmentOperation);					
				}
				if(!thereIsLocation){
					velocityContext.put("locationLabel", "");	
				}
				velocityContext.put("operations", shipmentOperationList);
				return velocityContext;
			}catch(Exception e){
				throw new TrackingException("Can not track:" + trackingNumber, e);
			}
		}
		
		/**
		 * Returns the text from the opening ItemsTrackingDetailList tag up to, but not including,
		 * its closing tag; it gives null when either tag is absent or when the opening tag sits at
		 * index 0, since both indexes must be above zero.
		 */
		private String findXMLPart(String responseFromServer) {
			String xmlStartMarker = "<ItemsTrackingDetailList>";
			String xmlEndMarker = "</ItemsTrackingDetailList>";
			int itemsTrackingDetailListStartIndex = responseFromServer.indexOf(xmlStartMarker);
			int itemsTrackingDetailListEndIndex = responseFromServer.indexOf(xmlEndMarker);
			String xmlDocument = null;
			if(itemsTrackingDetailListStartIndex > 0 && itemsTrackingDetailListEndIndex > 0){
				xmlDocument = responseFromServer.substring(itemsTrackingDetailListStartIndex, itemsTrackingDetailListEndIndex);	
			}			
			return xmlDocument;
		}

		@Override
		protected HttpResponse performRequest()
				throws URISyntaxException, IOException {
			HttpResponse response = null;
			// setHeader replaces any Content-Type already present, so the request goes out as
			// application/xml despite the form content type set first.
			HttpPost request = new HttpPost();
			setContentTypeFormURLEncoded(request);
			String url = "https://prdesb1.singpost.com/ma/GetItemTrackingDetails";
			setURL(request, url);
			request.setHeader("Content-Type", "application/xml");
			// The body holds a single TrackingNumber element, and its placeholder is swapped for
			// the upper-cased number from track.
			String xmlRequestString = "<?xml version='1.0' encoding='UTF-8'?>\n<ItemTrackingDetailsRequest xmlns=\"http://singpost.com/paw/ns\">\n  <SystemID>ABC</SystemID>\n  <ItemTrackingNumbers>\n    <TrackingNumber>#TRACKING_NUMBER</TrackingNumber>\n  </ItemTrackingNumbers>\n</ItemTrackingDetailsRequest>";
			xmlRequestString = xmlRequestString.replace("#TRACKING_NUMBER", trackingNumber);
			StringEntity entity = new StringEntity(xmlRequestString);
			request.setEntity(entity);
			response = httpClient.execute(request, httpContext);
			return response;
		}
	}
}
