/*
 * Tracks UPS shipments through the wwwapps.ups.com web tracking pages. performRequest POSTs the
 * tracking form; getVelocityContext then reads label/value pairs, either from the main reply or,
 * when the reply mentions "Proof of Delivery", from a separately fetched proof-of-delivery page.
 * It always makes a further POST to the detail page, whose data table becomes the operations list
 * and the current status. That is up to three requests per track call, all on the client and
 * context stored in the task. Tracking-number matching is the same as UPS, with id 11.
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
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.protocol.HttpContext;
import org.apache.velocity.VelocityContext;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class UPSYurtDisi extends AbstractShippingCompany {
	
	@Override
	public ShippingCompany.TRACKING_NUMBER_MATCH isMatch(String trackingNumber){
		return trackingNumber.matches("1[zZ]\\w{16}") ? ShippingCompany.TRACKING_NUMBER_MATCH.EXACT_MATCH : ShippingCompany.TRACKING_NUMBER_MATCH.DOES_NOT_MATCH;
	}
	
	@Override
	public int getCompanyLogo(Resources resource){
		return R.drawable.upskargo;
	}
	
	@Override
	public String getCompanyName(Resources resources){
		return resources.getString(R.string.ups_yurtdisi);
	}
	
	@Override
	public String getHtmlResponseEncoding(){
		return "UTF-8";
	}
	
	@Override
	public String getHeaderImageName(){
		return "aras_kargo_large.png";
	}
	
	@Override
	public String getCSSFileName(){
		return "ups.css";
	}
	
	@Override
	public int getId(){
		return 11;
	}
	
	@Override
	public String getHelpText(Resources resources){
		return resources.getString(R.string.kargo_numbarasi_formati_ups_yurtdisi);
	}
	
	class UPSAsyncTask extends TrackingAsyncTask {
		
		private HttpClient httpClient;
		private final HttpContext httpContext;
		
		UPSAsyncTask(ShippingCompany shippingCompany, String trackingNumber,HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) {
			super(shippingCompany, trackingNumber, progressDisplay);
			this.httpClient=httpClient;
			this.httpContext=httpContext;
		}

		@Override
		protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
			VelocityContext velocityContext=super.getVelocityContext(responseFromServer);
			final Document document=Jsoup.parse(responseFromServer);
			
			// A case-sensitive substring test on the raw reply chooses where the dt/dd pairs are
			// read from.
			if (responseFromServer.contains("Proof of Delivery")) {
				setDeliveryInfo();
			}
			else {
				setFromDtAndDd(document, "div.module1");
			}
			
			addShipmentOperations(velocityContext, responseFromServer);
			return velocityContext;
		}
		
		private void setDeliveryInfo() throws URISyntaxException, IOException {
			HttpGet request = getGetRequest();
			String urlPOD = String.format("%s/WebTracking/processPOD?tracknum=%s", "https://wwwapps.ups.com", trackingNumber); 
			setURL(request, urlPOD);			
			String requestBodyAsString = getRequestBodyAsString(httpClient.execute(request, httpContext));    
			Document document = Jsoup.parse(requestBodyAsString);
			
			setFromDtAndDd(document, "div.appBody");
		}
		
		/**
		 * Pairs the i-th dt with the i-th dd under the given section; extra dd elements are
		 * ignored, and fewer dd than dt makes dd.get throw IndexOutOfBoundsException.
		 */
		private void setFromDtAndDd(Element parentElement, String selectorForMainSection) {
			Elements labels = parentElement.select(selectorForMainSection + " dl dt");
			Elements dd = parentElement.select(selectorForMainSection + " dl dd");
			for (int i = 0; i < labels.size(); i++) {
				Element labelElement = labels.get(i);
				Element valueElement = dd.get(i);
				
				String label = labelElement.text(); 
				String value = valueElement.text();
				
				addExtraInfo(label, value);
			}
		}
		
		@SuppressWarnings("unchecked")
		void addShipmentOperations(VelocityContext velocityContext, String mainPage) throws URISyntaxException, IOException {
			String detailsRequestBodyAsString=performRequestForDetailsOfShipment(mainPage);
			// Rows of every element with class dataTable are collected together; row 0 is skipped
			// as the header.
			Elements dataTableRows = Jsoup.parse(detailsRequestBodyAsString).select(".dataTable").select("tr");
			
			List<ShipmentOperation> operations=new ArrayList<ShipmentOperation>(dataTableRows.size());
			for (int i = 1; i < dataTableRows.size(); i++) {
				Elements colElements = dataTableRows.get(i).select("td");
				String location = colElements.get(0).text();
				String date = colElements.get(1).text();
				String time = colElements.get(2).text();
				// Cells are location, date, time and details in that order; a row with fewer than
				// four cells throws, and the exception is not wrapped here.
				String operationDetailsText = colElements.get(3).text();
				
				// The first data row supplies the status shown for the shipment.
				if(i==1){
					setStatus(operationDetailsText);
				}
				// Date and time are joined with one space to form the operation's time text.
				operations.add(new ShipmentOperation(date + " " + time, operationDetailsText, location));
			}
			
			velocityContext.put("operations", operations);
		}

		private String performRequestForDetailsOfShipment(String mainPage) throws URISyntaxException, IOException {
			String detailsURL = "https://wwwapps.ups.com/WebTracking/detail";
			HttpPost request=getPostRequest();
			// Called before tracknum is set, since this POST follows performRequest, which already
			// set four form fields on this task.
			clearFormFields();
			setURL(request,detailsURL);
			setContentTypeFormURLEncoded(request);
			setFormFields(request,
					"tracknum", trackingNumber
			);
			HttpResponse detailsRequestHttpResponse=httpClient.execute(request, httpContext);
			String detailsRequestBodyAsString = getRequestBodyAsString(detailsRequestHttpResponse);
			return detailsRequestBodyAsString;
		}
		
		@Override
		protected HttpResponse performRequest() throws URISyntaxException, IOException{
			HttpPost request=getPostRequest();
			setURL(request,"https://wwwapps.ups.com/WebTracking/track");
			setContentTypeFormURLEncoded(request);
			// trackNums carries the number; the other three fields are fixed values sent with
			// every request.
			setFormFields(request,
					"HTMLVersion", "5.0",
					"USER_HISTORY_LIST", "",
					"trackNums", trackingNumber,
					"track.x", "Track"	
			);
			HttpResponse httpResponse=httpClient.execute(request, httpContext);
			return httpResponse;
		}				
					
	}
	
	@Override
	public HttpResponse track(final String trackingNumber, final String captcha, final HttpClient httpClient, final HttpContext httpContext, final ProgressDisplay progressDisplay)
			throws TrackingException {
		UPSAsyncTask upsAsyncTask=new UPSAsyncTask(this, trackingNumber, httpClient, httpContext, progressDisplay);
		upsAsyncTask.execute();
		// Returns null at once; the task performs the requests and builds the result.
		return null;		
	}

}
