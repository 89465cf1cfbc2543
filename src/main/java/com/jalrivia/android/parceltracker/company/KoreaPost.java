/*
 * Tracks Korea Post items by posting a fixed English-results form to the trace.epost.go.kr servlet
 * and reading the returned HTML. track uppercases the number and starts a KoreaPostAsyncTask. Its
 * performRequest builds the POST, and its getVelocityContext turns each row under #SearchResultEng
 * into a ShipmentOperation. No captcha step is involved, and the captcha argument of track is
 * ignored.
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
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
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
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Shipment tracking implementation for Korea Post company.
 *
 */
public class KoreaPost extends AbstractShippingCompany {
    /* (non-Javadoc)
     * @see com.jalrivia.android.parceltracker.ShippingCompany#isMatch(String)
     */
    public TRACKING_NUMBER_MATCH isMatch(String trackingNumber) {
		// After uppercasing, a valid number is R, one more letter, nine digits and KR, e.g.
		// "rb123456789kr" becomes "RB123456789KR" and matches; any extra characters make it fail.
		String regEx = "R[A-Z]\\d{9}KR";
		if (trackingNumber.toUpperCase(Locale.ENGLISH).matches(regEx)) {
            return TRACKING_NUMBER_MATCH.EXACT_MATCH;
		}
		return TRACKING_NUMBER_MATCH.DOES_NOT_MATCH;
    }

    /* (non-Javadoc)
         * @see com.jalrivia.android.parceltracker.ShippingCompany#getCompanyLogo(Resources)
     */
   public int getCompanyLogo(Resources resource) {
        return R.drawable.korea;
    }


    /**
     * Carries the uppercased number, the client and the context that track passes in, for use by
     * performRequest.
     */
    class KoreaPostAsyncTask extends TrackingAsyncTask {
    	private String trackingNumber;
        private HttpClient httpClient;
        private final HttpContext httpContext;
        
		KoreaPostAsyncTask(ShippingCompany shippingCompany, String trackingNumber, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) {
			super(shippingCompany, trackingNumber, progressDisplay);
			this.trackingNumber = trackingNumber;
			this.httpClient = httpClient;
			this.httpContext = httpContext;
		}

		@Override
		protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
			VelocityContext velocityContext = super.getVelocityContext(responseFromServer);
			// Only hideDetails, status and operations are added here; no sender, receiver or
			// branch fields are read from the page.
			velocityContext.put("hideDetails", true);
            Document doc = Jsoup.parse(responseFromServer);
            // Rows come from the tbody of tables inside the #SearchResultEng element; each is read
            // as date-time, status, location and detail cells in that order.
            Elements details = doc.select("#SearchResultEng").select("table tbody tr");
    		List<ShipmentOperation> shipmentOperationList = new ArrayList<ShipmentOperation>(details.size());

            for (int i = 0; i < details.size() ; i++) {
            	// Every selected row must have at least four td cells; a shorter row makes get
            	// throw, and parsing fails.
            	Elements shipmentOperationElement = details.get(i).select("td");
            	String dateTime = shipmentOperationElement.get(0).text();
            	String status = shipmentOperationElement.get(1).text(); 
            	String location = shipmentOperationElement.get(2).text();
            	String detail = shipmentOperationElement.get(3).text();
            	// Status and detail are joined with a hyphen, e.g. "A" and "B" give "A-B", and
            	// this joined text is what the operation and the overall status show.
            	status = status + "-" + detail;
                ShipmentOperation shipmentOperation = new ShipmentOperation(dateTime, status, location);
                shipmentOperationList.add(shipmentOperation);
            	// The overall status is the joined text of the last row; with a single row it is
            	// that row's text.
            	if (i == details.size() - 1) {
            		velocityContext.put("status", status);
            	}
            }
            // When no rows are found, a TrackingException is thrown instead of returning an empty
            // operation list.
            if (shipmentOperationList.size() == 0) {
		    	throw new TrackingException("Invalid tn for china post:" + trackingNumber);
            }
    		velocityContext.put("operations", shipmentOperationList);

			return velocityContext;
		}

		@Override
		protected HttpResponse performRequest() throws URISyntaxException, IOException, KeyStoreException,
				UnrecoverableKeyException, NoSuchAlgorithmException, KeyManagementException {
			// Starts from the base POST request and adds browser-like headers; Referer and Origin
			// both point at the same servlet.
			HttpPost request = getPostRequest();
			request.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			request.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
			request.setHeader("Accept-Language", "en-US,en;q=0.8,tr;q=0.6");
			request.setHeader("Referer", "http://trace.epost.go.kr/xtts/servlet/kpl.tts.common.svl.SttSVL");
			request.setHeader("Origin", "http://trace.epost.go.kr");
			
			List<NameValuePair> formParams = new ArrayList<>(6);
			// Apart from POST_CODE, every form value is a fixed string: the command and JSP names
			// select the English trace results, and only the tracking number changes per request.
			formParams.add(new BasicNameValuePair("target_command", "kpl.tts.tt.epost.cmd.RetrieveEmsTraceEngCmd"));
			formParams.add(new BasicNameValuePair("JspURI", "/xtts/tt/epost/ems/EmsSearchResultEng.jsp"));
			formParams.add(new BasicNameValuePair("ems_gubun", "R"));
			formParams.add(new BasicNameValuePair("POST_CODE", trackingNumber));
			formParams.add(new BasicNameValuePair("ems_gubun", "R"));
			formParams.add(new BasicNameValuePair("x", "29"));
			formParams.add(new BasicNameValuePair("y", "7"));

			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formParams);
			request.setEntity(entity);

    		// The URI is set explicitly to the servlet that the form posts to.
    		request.setURI(new URI("http://trace.epost.go.kr/xtts/servlet/kpl.tts.common.svl.SttSVL"));
			return httpClient.execute(request, httpContext);
		}
    }

    /**
     * Holds the most recent task; each track call replaces it.
     */
    protected KoreaPostAsyncTask koreaPostAsyncTask;

    /* (non-Javadoc)
     * @see com.jalrivia.android.parceltracker.ShippingCompany#track(String, String, org.apache.http.client.HttpClient, org.apache.http.protocol.HttpContext, ProgressDisplay)
     */
    public HttpResponse track(String trackingNumber, String captcha, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) throws TrackingException {
        // Uppercased with the English locale, so POST_CODE is in the same case that isMatch
        // tested.
        koreaPostAsyncTask = new KoreaPostAsyncTask(this, trackingNumber.toUpperCase(Locale.ENGLISH), httpClient, httpContext, progressDisplay);
        // Returns null at once; the outcome is delivered through the task.
        koreaPostAsyncTask.execute("http://trace.epost.go.kr/xtts/servlet/kpl.tts.common.svl.SttSVL");
        return null;
    }

    /* (non-Javadoc)
     * @see com.jalrivia.android.parceltracker.ShippingCompany#getHtmlResponseEncoding()
     */
    public String getHtmlResponseEncoding() {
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
        return "korea.css";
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
		return 13;
	}

    /* (non-Javadoc)
     * @see com.jalrivia.android.parceltracker.ShippingCompany#getCompanyName(Resources)
     */
    public String getCompanyName(Resources resources) {
        return resources.getString(R.string.korea_post);
    }

    /* (non-Javadoc)
     * @see com.jalrivia.android.parceltracker.ShippingCompany#getHelpText(Resources)
     */
    public String getHelpText(Resources resources) {
        return resources.getString(R.string.kargo_numbarasi_formati_korea_post);
    }
}
