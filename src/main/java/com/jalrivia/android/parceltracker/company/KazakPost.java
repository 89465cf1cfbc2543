/*
 * Tracks Kazakhstan post shipments through a two-step exchange with the online.kazpost.kz tracking
 * page. getCaptchaURL first loads the page in an AsyncTask, stores the hidden captcha-guid value
 * in the captchaGUID field and hands the captcha image URL to the ProgressDisplay. track then
 * starts a KazakPostTrackingAsyncTask that posts three values back to the same page: the tracking
 * number, that stored GUID, and the captcha text passed to track. The response is parsed with
 * Jsoup into a VelocityContext of shipment fields and an operation list. getCaptchaURL must
 * therefore have finished before track is called, so that the GUID sent matches the captcha image
 * that was shown.
 */
package com.jalrivia.android.parceltracker.company;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.widget.Toast;

import com.jalrivia.android.packagetracker.R;
import com.jalrivia.android.parceltracker.AbstractShippingCompany;
import com.jalrivia.android.parceltracker.ProgressDisplay;
import com.jalrivia.android.parceltracker.ShipmentOperation;
import com.jalrivia.android.parceltracker.ShipmentTrackingApplication;
import com.jalrivia.android.parceltracker.ShippingCompany;
import com.jalrivia.android.parceltracker.TrackingAsyncTask;
import com.jalrivia.android.parceltracker.TrackingException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.velocity.VelocityContext;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Shipment tracking implementation for Kazak Post which is the shipping company for Kazakhstan Republic.
 *
 */
public class KazakPost extends AbstractShippingCompany {
    /**
     * Written on the background thread of the captcha fetch and read later by the tracking task's
     * form post; it is null until a captcha page has been parsed. Each getCaptchaURL call replaces
     * it, so only the GUID of the most recent captcha is sent.
     */
    private String captchaGUID;
    /* (non-Javadoc)
     * @see com.jalrivia.android.parceltracker.ShippingCompany#isMatch(String)
     */
    public TRACKING_NUMBER_MATCH isMatch(String trackingNumber) {
        // Two letters, nine digits, then KA; matches() must cover the whole string, so extra
        // characters such as a trailing space fail.
        String regEx = "[A-Za-z]{2}\\d{9}KA";
        // Uppercasing with a fixed English locale makes the check case-insensitive and independent
        // of the device locale, e.g. "ab123456789ka" becomes "AB123456789KA" and matches.
        if (trackingNumber.toUpperCase(Locale.ENGLISH).matches(regEx)) {
            return TRACKING_NUMBER_MATCH.EXACT_MATCH;
        }
        return TRACKING_NUMBER_MATCH.DOES_NOT_MATCH;
    }

   /* (non-Javadoc)
     * @see com.jalrivia.android.parceltracker.ShippingCompany#getCompanyLogo(Resources)
     */
    public int getCompanyLogo(Resources resource) {
        return R.drawable.kazpost;
    }

	@Override
	public String getCaptchaURL(String trackingNumber, final ProgressDisplay progressDisplay) {
		// Fetches the page off the UI thread; the URL reaches the caller through
		// progressDisplay.updateCaptchaURL in onPostExecute, not through this method's return
		// value.
		AsyncTask<String, String, String> captchaURLFetcher = new AsyncTask<String, String, String>() {

			@Override
			protected void onPreExecute() {
				progressDisplay.startProgress();
			}
			@Override
			protected String doInBackground(String... params) {
				String result;
				// The client and context come from the ProgressDisplay; if track is later given
				// the same pair, session state set by this GET goes along with the POST.
				HttpContext httpContext = progressDisplay.getHttpContext();
				HttpClient httpClient = progressDisplay.getHttpClient();
				HttpGet httpGet = new HttpGet();
				try{
	        		httpGet.setURI(new URI("http://online.kazpost.kz/en/Tracking/Index"));
	        		HttpResponse response = httpClient.execute(httpGet, httpContext);
	        
		    		if  (response.getStatusLine().getStatusCode() == 200) {
		    			HttpEntity entity = response.getEntity();
		        		String responseBodyString = EntityUtils.toString(entity, getHtmlResponseEncoding());
		        		Document doc = Jsoup.parse(responseBodyString);
		        		// The GUID sits in a hidden form input. If no such input is present, val()
		        		// yields an empty string and the URL is still built from it.
		        		Elements captchaGuidElement = doc.select("input[name=captcha-guid]");
		        		String captchaGUID = captchaGuidElement.val();
		        		// The local variable shadows the field, so the qualified form is needed to
		        		// store the GUID for the later POST.
		        		KazakPost.this.captchaGUID = captchaGUID;
		        		result = "http://online.kazpost.kz/captcha.ashx?guid=#{GUID}".replace("#{GUID}", captchaGUID);
		    		} else {
		    			// Thrown only to reach the catch below, which turns every failure, this
		    			// one included, into an "error:"-prefixed result.
		    			throw new RuntimeException("Can not extract captcha");
		    		}
				} catch (Exception ex) {
					// Errors travel in-band as a string: onPostExecute checks for this prefix, so
					// a real captcha URL must never start with it.
					result = "error:" + ex.getLocalizedMessage();
				}
				return result;
			}

	        protected void onPostExecute(String newCaptchaURL) {
	        	// Progress is stopped before the branch, so the indicator ends whether the fetch
	        	// succeeded or failed.
	        	progressDisplay.stopProgress(null);
	        	if (newCaptchaURL.startsWith("error:")) {
	        		  // On failure the user only sees a toast, and the display's captcha URL is
	        		  // not updated.
	        		  Toast toast = Toast.makeText(ShipmentTrackingApplication.getContext(), R.string.captcha_resmi_indirilemiyor, Toast.LENGTH_LONG);
	        		  toast.show();
	        	} else {
	        		progressDisplay.updateCaptchaURL(newCaptchaURL);
	        	}
	        }
		};
		// The argument is never read by doInBackground. execute returns at once, so this method
		// returns null before the captcha is known.
		captchaURLFetcher.execute("");
		return null;
	}


    /**
     * Declared as an inner class rather than a static one, so performRequest can read the
     * enclosing instance's captchaGUID at send time.
     */
    class KazakPostTrackingAsyncTask extends TrackingAsyncTask {
    	private String trackingNumber;
        private final String captcha;
        private HttpClient httpClient;
        private final HttpContext httpContext;
        
		KazakPostTrackingAsyncTask(ShippingCompany shippingCompany, String trackingNumber, String captcha, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) {
			super(shippingCompany, trackingNumber, progressDisplay);
			this.trackingNumber = trackingNumber;
			this.captcha = captcha;
			this.httpClient = httpClient;
			this.httpContext = httpContext;
		}

		@Override
		protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
			// Starts from the base context and adds the fields read from the result page.
			VelocityContext velocityContext = super.getVelocityContext(responseFromServer);
			Document doc = Jsoup.parse(responseFromServer);
    		// When the page's #RGT_NO input is missing or empty, parsing stops with a
    		// TrackingException before any field is added.
    		String trackingNumber = doc.select("#RGT_NO").val();
    		if (trackingNumber.length() == 0) {
    			throw new TrackingException("Invalid tn for Kazpost:" + trackingNumber);
    		}
    		// Each detail is the value attribute of an input with a fixed id; a missing input
    		// yields an empty string rather than an error.
    		String receivingDate = doc.select("#RCT_DT").val();
    		String departingBranch = doc.select("#RCT_PO_NM").val();
    		String senderName = doc.select("#SNDR_NM").val();
    		String senderAddress = doc.select("#SNDR_ADR").val();
    		String deliveryType = doc.select("#PO_KIND_NM").val();
    		String destinationBranch = doc.select("#DLV_PO_NM").val();
    		String receiverName = doc.select("#RCPT_NM").val();
    		String receiverAddress = doc.select("#RCPT_ADR").val();
    		String signatureName = doc.select("#RL_RCPT_NM").val();
    		String deliveryDate = doc.select("#DLV_DT").val();
    		
    		// Page fields are mapped onto the template's key names, e.g. the receiving date
    		// becomes shipmentDate and the delivery branch becomes arrivalBranch.
    		velocityContext.put("senderName", senderName);
    		velocityContext.put("shipmentDate", receivingDate);
    		velocityContext.put("departingBranch", departingBranch);
    		velocityContext.put("senderAddress", senderAddress);
    		velocityContext.put("deliveryType", deliveryType);
    		velocityContext.put("arrivalBranch", destinationBranch);
    		velocityContext.put("receiverName", receiverName);
    		velocityContext.put("receiverAddress", receiverAddress);
    		velocityContext.put("signatureName", signatureName);
    		velocityContext.put("deliveryDate", deliveryDate);
    		
    		// The selector matches tables nested inside another table, in document order.
    		Elements allTables = doc.select("table  table");
    		// With fewer than eight nested tables, neither operations nor status is put, but the
    		// detail fields above are still in the context.
    		if (allTables.size() >= 8) {
    			// The operation history is in the eighth nested table; its first row is the header
        		Element table = allTables.get(7);
        		Elements operationRows = table.select("tr");
        		List<ShipmentOperation> shipmentOperationList = new ArrayList<ShipmentOperation>(operationRows.size());
        		// Starts at 1 to skip the header row.
        		for (int i = 1; i < operationRows.size() ; i++) {
        			Element tr = operationRows.get(i);
        			Elements tdList = tr.select("td");
        			// Rows with fewer than three cells are skipped. The cells read as location,
        			// date, operation and are reordered to date, operation, location for the
        			// ShipmentOperation constructor.
        			if (tdList.size() >= 3) {
        				String location = tdList.get(0).text();
        				String date = tdList.get(1).text();
        				String operation = tdList.get(2).text();
        				ShipmentOperation shipmentOperation = new ShipmentOperation(date, operation, location);
        				shipmentOperationList.add(shipmentOperation);
        				// Status comes from the first data row only, and only if that row has
        				// three cells; e.g. rows [header, A, B] give status A, while a short A row
        				// leaves status unset.
        				if (i == 1) {
        					velocityContext.put("status", operation);
        				}
        			}
        		}
        		velocityContext.put("operations", shipmentOperationList);
    		}
			return velocityContext;
		}

		@Override
		protected HttpResponse performRequest() throws URISyntaxException, IOException, KeyStoreException,
				UnrecoverableKeyException, NoSuchAlgorithmException, KeyManagementException {
			// Takes the base class's POST request and fills in the headers, the form body and the
			// URI.
			HttpPost request = getPostRequest();
			request.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			request.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
			request.setHeader("Accept-Language", "en-US,en;q=0.8,tr;q=0.6");
			
			// Field names follow the Kazpost form: the uppercased number, the GUID saved by
			// getCaptchaURL, and the captcha answer given to track.
			List<NameValuePair> formParams = new ArrayList<NameValuePair>(3);
			formParams.add(new BasicNameValuePair("postalNum", trackingNumber));
			formParams.add(new BasicNameValuePair("captcha-guid", captchaGUID));
			formParams.add(new BasicNameValuePair("captcha", captcha));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formParams);
			request.setEntity(entity);
    		request.setURI(new URI("http://online.kazpost.kz/en/Tracking/Index"));
			return httpClient.execute(request, httpContext);
		}
    }
    
    /**
     * Holds the most recent task; each track call replaces it.
     */
    protected KazakPostTrackingAsyncTask kazakPostAsyncTask;

    /* (non-Javadoc)
     * @see com.jalrivia.android.parceltracker.ShippingCompany#track(String, String, org.apache.http.client.HttpClient, org.apache.http.protocol.HttpContext, ProgressDisplay)
     */
    public HttpResponse track(String trackingNumber, String captcha, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) throws TrackingException {
        // The number is uppercased so the form carries it in the same case that isMatch tested.
        kazakPostAsyncTask = new KazakPostTrackingAsyncTask(this, trackingNumber.toUpperCase(Locale.ENGLISH), captcha, httpClient, httpContext, progressDisplay);
        // Returns null at once; the outcome is delivered through the task.
        kazakPostAsyncTask.execute("http://online.kazpost.kz/en/Tracking/Index");
        return null;
    }

    /* (non-Javadoc)
     * @see com.jalrivia.android.parceltracker.ShippingCompany#getHtmlResponseEncoding()
     */
    public String getHtmlResponseEncoding() {
        // Also used by the captcha fetch to decode the page body.
        return "UTF-8";
    }

    /* (non-Javadoc)
     * @see com.jalrivia.android.parceltracker.ShippingCompany#getHeaderImageName()
     */
    public String getHeaderImageName() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.jalrivia.android.parceltracker.ShippingCompany#getCSSFileName()
     */
    public String getCSSFileName() {
        return "kazpost.css";
    }

    /* (non-Javadoc)
     * @see com.jalrivia.android.parceltracker.ShippingCompany#getMoreInfoLink(String)
     */
    public String getMoreInfoLink(String trackingNumber) {
        return null;
    }

    /* (non-Javadoc)
     * @see com.jalrivia.android.parceltracker.ShippingCompany#getId()
     */
    public int getId() {
        return 27;
    }

    /* (non-Javadoc)
     * @see com.jalrivia.android.parceltracker.ShippingCompany#getCompanyName(Resources)
     */
    public String getCompanyName(Resources resources) {
        return resources.getString(R.string.kaz_post);
    }

    /* (non-Javadoc)
     * @see com.jalrivia.android.parceltracker.ShippingCompany#getHelpText(Resources)
     */
    public String getHelpText(Resources resources) {
        return resources.getString(R.string.kargo_numbarasi_formati_kaz_post);
    }

    public boolean isBackgroundRefreshSupported() {
        return false;
    }
}
