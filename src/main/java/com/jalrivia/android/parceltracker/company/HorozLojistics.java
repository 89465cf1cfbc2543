/*
 * Tracks shipments through a JSON web service that needs two POST calls. performRequest first
 * calls listShippings for the tracking number and keeps the first match in firstShipping. It then
 * calls getShippingInfo with that shipment's trackingID and returns the second response.
 * getVelocityContext reads sender, recipient and dates from firstShipping, and reads deliveries,
 * movements and documents from the second response. It therefore depends on performRequest having
 * run first on the same task.
 */
package com.jalrivia.android.parceltracker.company;

import com.jalrivia.android.packagetracker.R;
import com.jalrivia.android.parceltracker.AbstractShippingCompany;
import com.jalrivia.android.parceltracker.ProgressDisplay;
import com.jalrivia.android.parceltracker.ShippingCompany;
import com.jalrivia.android.parceltracker.TrackingException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.velocity.VelocityContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HorozLojistics extends AbstractShippingCompany {
	public HorozLojistics() {
		// The number pattern is exactly seven digits.
		tnPattern = "\\d{7}";
		cssFileName = "horoz.css";
		id = 101;
		companyNameResourceId = R.string.horoz;
		companyLogoResourceId = R.drawable.horoz;
		helpTextResourceId = R.string.horoz_help;
	}

	@Override
	public HttpResponse track(String trackingNumber, String captcha, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) throws TrackingException {
		TrackingAsyncTask asyncTask = new TrackingAsyncTask(this, trackingNumber,httpClient,httpContext, progressDisplay);
		asyncTask.execute();
		return null;
	}

	/**
	 * Has the same simple name as the base class, so the base type is written with its full
	 * package name.
	 */
	class TrackingAsyncTask extends com.jalrivia.android.parceltracker.TrackingAsyncTask {

		private HttpClient httpClient;
		private final HttpContext httpContext;
		/**
		 * Set by performRequest from the first listShippings result and read later by
		 * getVelocityContext; it stays null until the first request succeeds.
		 */
		JSONObject firstShipping ;

		TrackingAsyncTask(ShippingCompany shippingCompany, String trackingNumber, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) {
			// This super constructor takes no client or context, so the task stores them in its
			// own fields below.
			super(shippingCompany, trackingNumber,progressDisplay);

			this.httpClient = httpClient;
			this.httpContext = httpContext;
		}


		@Override
		protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
			VelocityContext velocityContext = super.getVelocityContext(responseFromServer);
			setOnVelocityContext(firstShipping,"senderName","senderName");
			setOnVelocityContext(firstShipping,"recipientName","receiverName");

			setOnVelocityContext(firstShipping,"expectedDeliveryDate","estimatedDeliveryTime");
			setOnVelocityContext(firstShipping,"deliveryDate","deliveryDate");

			// Joins city and county with a slash, e.g. "CityA/CountyB"; org.json getString throws
			// JSONException if either key is absent.
			String receiverAddress = firstShipping.getString("recipientCity") + "/"
					+ firstShipping.getString("recipientCounty");
			setOnVC(velocityContext, "receiverAddress", receiverAddress);


			JSONObject jsonObject = new JSONObject(responseFromServer);
			JSONObject listOfDeliveriesObj = jsonObject.getJSONObject("listOfDeliveries");
			JSONArray listOfDeliveries = listOfDeliveriesObj.getJSONArray("delivery");

			// Only the first delivery entry is read; an empty array leaves the signature and
			// status values unset.
			if(listOfDeliveries.length()>0){
				final JSONObject firstDelivery = listOfDeliveries.getJSONObject(0);
				setOnVelocityContext(firstDelivery, "deliveredPersonName", "signatureName");
				setOnVelocityContext(firstDelivery, "deliveryStatus", "status");
				// The status key of the context is written directly from problemDescription.
				String problemDescription =firstDelivery.getString("problemDescription");
				setOnVC(velocityContext, "status", problemDescription);
			}

			JSONObject listOfMovementsObj = jsonObject.getJSONObject("listOfMovements");
			JSONArray movementList = listOfMovementsObj.getJSONArray("movement");
			// Every movement becomes a row built from inputDate and branchName; the other
			// positions are passed as null.
			addToVelocityContext(movementList, 0, "inputDate", null, null, null, "branchName", null);


			// Product images are optional: any failure here, such as a missing listOfDocuments,
			// skips the put below and leaves productImages unset without failing tracking.
			try {
				String docURLTemplate = "http://app3.horoz.com.tr/wsKurumsal/_genel/MobilAppResim.ashx?key=123&gid=#{GID}&h=600&w=400";
				List<String> productImages = new ArrayList<>(2);
				JSONObject listOfDocumentsObj = jsonObject.getJSONObject("listOfDocuments");
				JSONArray documentList = listOfDocumentsObj.getJSONArray("document");
				for(int i=0;i<documentList.length();i++){
					final JSONObject doc = documentList.getJSONObject(i);
					String documentName = doc.getString("documentName");
					// Only names ending in .jpg, .png or .jpeg produce an image URL, and the check
					// is case-sensitive; other documents are skipped.
					if(documentName!=null && (documentName.endsWith(".jpg")||documentName.endsWith(".png")||documentName.endsWith(".jpeg"))){
						String documentGuid = doc.getString("documentGuid");
						// The document GUID replaces the #{GID} placeholder in the image address
						// template.
						String docURL = docURLTemplate.replace("#{GID}", documentGuid);
						productImages.add(docURL);
					}
				}
				velocityContext.put("productImages", productImages);
			}catch (Exception e){

			}


			checkThereExistAtLeastOneShipment(velocityContext);

			return velocityContext;
		}

		/**
		 * The tracking number is put into the JSON body by replacing the #{TN} placeholder.
		 */
		public String getJSONBodyForFirstRequest(){
			final String template = "{\"processKey\":\"YOUR_PROCESS_KEY\",\"trackingNumber\":\"#{TN}\"}";
			return template.replace("#{TN}", trackingNumber);
		}

		/**
		 * Same template form as the first body, but keyed by trackingID, the value taken from the
		 * listShippings reply.
		 */
		public String getJSONBodyForSecondRequest(String trackingID){
			final String template = "{\"processKey\":\"YOUR_PROCESS_KEY\",\"trackingID\":\"#{TN}\"}";
			return template.replace("#{TN}", trackingID);
		}

		@Override
		protected HttpResponse performRequest() throws URISyntaxException, IOException {
			// Both calls go to the same address; the TargetFunctionName header selects the
			// operation.
			HttpPost request = getPostRequests();
			request.setHeader("TargetFunctionName", "listShippings");
			request.setEntity(new StringEntity(getJSONBodyForFirstRequest()));
			HttpResponse responseToFirstRequest = httpClient.execute(request,httpContext);
			String firstResponseBodyAsString = getRequestBodyAsString(responseToFirstRequest);
			try {
			// A missing key or malformed JSON in the first reply raises JSONException, which the
			// catch below turns into TrackingException.
			final JSONArray listOfShipping = new JSONObject(firstResponseBodyAsString).getJSONObject("listOfShippings").getJSONArray("shipping");
			// An empty shipping array means the number matched nothing, so tracking stops before
			// the second call.
			if(listOfShipping.length()==0){
				throw new TrackingException("Invalid tracking number:" + trackingNumber);
			}
			firstShipping = listOfShipping.getJSONObject(0);
			String trackingID =firstShipping.getString("trackingID");
			// A fresh request is built for the second call instead of reusing the first one.
			request = getPostRequests();
			request.setHeader("TargetFunctionName", "getShippingInfo");
			request.setEntity(new StringEntity(getJSONBodyForSecondRequest(trackingID)));
			return httpClient.execute(request,httpContext);
			}catch (JSONException e) {
				throw new TrackingException("Can not track" + trackingNumber );
			}
		}


		/**
		 * Builds a POST to the service address with JSON Content-Type and Accept headers; both
		 * calls use it.
		 */
		private HttpPost getPostRequests() throws URISyntaxException,
				UnsupportedEncodingException {
			final HttpPost request = super.getPostRequest();
			setURL(request, "http://mobileapp.horoz.com.tr:9080/apps/logistics/v2");
			request.setHeader("Content-Type", "application/json");
			request.setHeader("Accept", "application/json");
			return request;
		}
	}
}
