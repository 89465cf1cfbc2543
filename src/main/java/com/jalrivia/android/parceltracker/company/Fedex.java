/*
 * Tracks FedEx shipments on a background task by posting a JSON request, wrapped in a form field,
 * to a fixed endpoint. The first package of the JSON reply is mapped into template values and a
 * list of scan-event operations. The locale helpers feed both the request's locale field and the
 * more-info link. The name, logo, stylesheet, header image, encoding, help text and id are fixed
 * values.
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
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.velocity.VelocityContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fedex extends AbstractShippingCompany {

	/**
	 * Returns the default locale's language, such as "tr", or "en_US" when the locale has none.
	 */
	private String getLanguageCode() {
		String language = Locale.getDefault().getLanguage();
		if ("".equals(language))
			language = "en_US";
		return language;
	}

	/**
	 * Returns the default locale's country, or "US" when it is empty.
	 */
	private String getCountryCode() {
		String country = Locale.getDefault().getCountry();
		if ("".equals(country))
			country = "US";
		return country;
	}

	/**
	 * Any non-digit rejects the number. Digit strings of length 12 or 15 are exact matches, and
	 * any other length, including empty or null, is a prefix match: "12345" gives PREFIX_MATCH,
	 * "123456789012" gives EXACT_MATCH and "12345A" gives DOES_NOT_MATCH.
	 */
	public TRACKING_NUMBER_MATCH isMatch(String trackingNumber) {
		for (int i = 0; (trackingNumber != null && i < trackingNumber.length()); i++) {
			if (!Character.isDigit(trackingNumber.charAt(i))) {
				return TRACKING_NUMBER_MATCH.DOES_NOT_MATCH;
			}
		}

		return (trackingNumber != null && trackingNumber.length() == 12) ?
				TRACKING_NUMBER_MATCH.EXACT_MATCH : (trackingNumber != null && trackingNumber.length() == 15) ?
				TRACKING_NUMBER_MATCH.EXACT_MATCH : TRACKING_NUMBER_MATCH.PREFIX_MATCH;
	}

	public int getCompanyLogo(Resources resource) {
		return  R.drawable.fedexkargo;
	}

	public String getHeaderImageName() {
		return  "yurtici_kargo_large.png";
	}

	public String getCSSFileName() {
		return  "fedex.css";
	}

	/**
	 * With a default locale of tr_TR and the number 123, the link ends in
	 * tracknumbers=123&locale=tr&cntry_code=TR.
	 */
	public String getMoreInfoLink(String trackingNumber) {
		return "https://www.fedex.com/fedextrack/?tracknumbers=" + trackingNumber + "&locale=" +
			   getLanguageCode() + "&cntry_code=" +  getCountryCode();
	}

	public int getId() {
		return 8;
	}

	@Override
	public String getCompanyName(Resources resources) {
		return resources.getString(R.string.fedexKargo);
	}

	public HttpResponse track(String trackingNumber, String captcha, HttpClient httpClient, HttpContext httpContext,
							  ProgressDisplay progressDisplay) throws TrackingException {
		// A new task is created for each call and is not kept; its result is delivered through the
		// task, so track returns null.
		FedexTrackingAsyncTask fedexTrackingAsyncTask =
				new FedexTrackingAsyncTask(this, trackingNumber, httpClient, httpContext, progressDisplay);
		fedexTrackingAsyncTask.execute("https://www.fedex.com/trackingCal/track");	
		return null;
	}

	public String getHtmlResponseEncoding() {
		return "UTF-8";
	}

	public String getHelpText(Resources resources) {
		return resources.getString(R.string.kargo_numbarasi_formati_fedex);
	}

	class FedexTrackingAsyncTask extends TrackingAsyncTask {

		private final HttpContext httpContext;
		private HttpClient httpClient;

		FedexTrackingAsyncTask(ShippingCompany shippingCompany, String trackingNumber, HttpClient httpClient, 
							   HttpContext httpContext, ProgressDisplay progressDisplay) {
			// Only the company, number and display go to the base constructor, so the client and
			// context are stored here for performRequest.
			super(shippingCompany, trackingNumber, progressDisplay);			
			this.httpClient = httpClient;
			this.httpContext = httpContext;
		}

		@Override
		protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
			VelocityContext velocityContext = super.getVelocityContext(responseFromServer);

			JSONObject jsonObject = new JSONObject(responseFromServer);
			JSONObject trackPackagesResponse = jsonObject.getJSONObject("TrackPackagesResponse");
			JSONArray packageList = trackPackagesResponse.getJSONArray("packageList");
			// Only the first package in the list is read.
			JSONObject package1 = packageList.getJSONObject(0);
			// Each fallback below applies only when the first key is present but empty, since
			// getString throws when a key is missing.
			String shipmentDate = package1.getString("displayPickupDateTime");

			if (shipmentDate == null || shipmentDate.length() == 0) {
				shipmentDate = package1.getString("displayShipDateTime"); 
			}

			String departingBranch = package1.getString("originTermCity");
			if (departingBranch == null || departingBranch.length() == 0) {
				departingBranch = package1.getString("originCity");
			}

			String departingBranchCountry = package1.getString("shipperCntryCD");

			String arrivalBranch = package1.getString("recipientCity");
			if (arrivalBranch == null || arrivalBranch.length() == 0) {
				arrivalBranch = package1.getString("destLocationCity");
			}

			String arrivalBranchCountry = package1.getString("recipientCntryCD");
			String status = package1.getString("mainStatus");
			if (status == null || status.length() == 0) {
				status = package1.getString("keyStatus");
			}

			String signatureName  = package1.getString("subStatus");
			String estimatedDeliveryTime = package1.getString("displayEstDeliveryDateTime");
			String specialDelivery = package1.getString("specialHandlingServicesList");
			String serviceDesc = package1.getString("serviceDesc");
			String senderAddress = package1.getString("shipperCity");
			// Tracking fails only when all seven of these fields are empty; status, delivery dates
			// and the other fields are not checked.
			if (shipmentDate.length() == 0 && departingBranch.length() == 0 && 
			    departingBranchCountry.length() == 0 && arrivalBranch.length() == 0 &&
				arrivalBranchCountry.length() == 0 &&
			    serviceDesc.length() == 0 && senderAddress.length() == 0) {
				throw new TrackingException("Invalid tn for fedex:" + trackingNumber);
			}

			velocityContext.put("senderAddress", senderAddress);
			velocityContext.put("shipmentDate", shipmentDate);
			// Branches are shown as city and country code, as in "Paris(FR)"; if both are empty
			// the result is "()".
			velocityContext.put("departingBranch", departingBranch + "(" + departingBranchCountry + ")");
			velocityContext.put("arrivalBranch", arrivalBranch + "(" + arrivalBranchCountry + ")");
			// Special handling and service description are joined with " / ", so an empty handling
			// list gives " / " followed by the service.
			velocityContext.put("deliveryType", specialDelivery + " / " + serviceDesc);
			velocityContext.put("estimatedDeliveryTime", estimatedDeliveryTime);
			velocityContext.put("status", status);
			String deliveryDate = package1.getString("displayActDeliveryDateTime");
			velocityContext.put("deliveryDate" , deliveryDate);
			velocityContext.put("signatureName", signatureName);

			// A missing or malformed scan list is sent to analytics and leaves operations unset.
			// The summary fields above are still returned.
			try {
				JSONArray cargoDetails = package1.getJSONArray("scanEventList");
				List<ShipmentOperation> shipmentOperationList = new ArrayList<ShipmentOperation>(cargoDetails.length());
				for (int i = 0; i < cargoDetails.length(); i++) {
					JSONObject cargoDetail = cargoDetails.getJSONObject(i);
					String islemTarihi = cargoDetail.getString("date");
					String islemSaati = cargoDetail.getString("time");
					String gmtOffset = cargoDetail.getString("gmtOffset");
					String islem = cargoDetail.getString("status");
					String location = cargoDetail.getString("scanLocation");
					ShipmentOperation shipmentOperation = 
							new ShipmentOperation(islemTarihi + " " + islemSaati + gmtOffset, islem, location);
					shipmentOperationList.add(shipmentOperation);
				}
				velocityContext.put("operations", shipmentOperationList);
			} catch (JSONException e) {
				progressDisplay.sendExceptionToAnalytics(e, true);
			}
			return velocityContext;
		}

        @Override
		protected HttpResponse performRequest() throws URISyntaxException, IOException {
			// The request is JSON text, and the tracking number is inserted verbatim by plain text
			// replacement.
			String dataTemplate = "{\"TrackPackagesRequest\":{\"appType\":\"wtrk\",\"uniqueKey\":\"\","
							  + "\"processingParameters\":{\"anonymousTransaction\":true,\"clientId\":\"WTRK\","
							  + "\"returnDetailedErrors\":true,\"returnLocalizedDateTime\":true},\"trackingInfoList\":"
							  + "[{\"trackNumberInfo\":{\"trackingNumber\":\"#trackingNumber#\","
							  + "\"trackingQualifier\":\"\",\"trackingCarrier\":\"\"}}]}}";
			String data = dataTemplate.replace("#trackingNumber#", trackingNumber);
			HttpPost request = getPostRequest();
			// The JSON travels as the form field data, so the body uses the form content type
			// rather than JSON.
			request.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			request.setURI(new URI("https://www.fedex.com/trackingCal/track"));
			List <NameValuePair> formParams = new ArrayList <NameValuePair>(6);
			formParams.add(new BasicNameValuePair("data", data));
			formParams.add(new BasicNameValuePair("action", "trackpackages"));
			// The locale field uses the outer class's language code, such as "en" or the "en_US"
			// fallback.
			formParams.add(new BasicNameValuePair("locale", Fedex.this.getLanguageCode()));
			formParams.add(new BasicNameValuePair("format", "json"));
			formParams.add(new BasicNameValuePair("version", "99"));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formParams);
			request.setEntity(entity);
			return httpClient.execute(request, httpContext);
		}
	}
}
