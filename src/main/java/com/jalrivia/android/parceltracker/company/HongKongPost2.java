/*
 * Tracks items through a SOAP web service and turns the XML reply into shipment rows. track
 * creates an inner task bound to this company and starts it. The task's performRequest posts a
 * fixed SOAP envelope that carries the tracking number. Its getVelocityContext parses the reply
 * with Jsoup and pairs each ns1:f element with the ns1:i element at the same index. The final
 * ns1:f element also becomes the overall status, and the details block is hidden in the returned
 * context.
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

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.velocity.VelocityContext;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class HongKongPost2 extends AbstractShippingCompany {

	/**
	 * Holds the most recently started task; each call to track replaces it.
	 */
	protected HongKongPostAsynchTask hongKongPostAsynchTask;

	public HongKongPost2() {
		// Two letters, nine digits and a trailing HK, for example RR123456789HK.
		tnPattern = "[a-zA-Z]{2}\\d{9}HK";
		cssFileName = "hongkong.css";
		id = 16;
		companyNameResourceId = R.string.hongkong_post;
		helpTextResourceId=R.string.kargo_numbarasi_formati_hongkong_post;
		companyLogoResourceId=R.drawable.hongkong_post;
	}

	/**
	 * Returns null rather than a response, because the HTTP exchange happens inside the task's
	 * performRequest.
	 */
	@Override
	public HttpResponse track(String trackingNumber, String captcha, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) throws TrackingException {
		hongKongPostAsynchTask = new HongKongPostAsynchTask(this, trackingNumber,httpClient,httpContext, progressDisplay);
		hongKongPostAsynchTask.execute();
		return null;
	}

	class HongKongPostAsynchTask extends TrackingAsyncTask {
		HongKongPostAsynchTask(ShippingCompany shippingCompany, String trackingNumber, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) {
			super(shippingCompany, trackingNumber, progressDisplay, httpClient, httpContext);
		}

		@Override
		protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
			VelocityContext velocityContext = super.getVelocityContext(responseFromServer);

			Document doc = Jsoup.parse(responseFromServer);
			Elements items = doc.getElementsByTag("ns1:f");
			Elements dates = doc.getElementsByTag("ns1:i");
			// Walks the elements from last to first, so rows are added in reverse document order
			// and index size-1 is visited first.
			for (int i = items.size() - 1; i >= 0; i--) {
				String status = items.get(i).text();
				// Only the first pass, which is the last element in the document, sets the status;
				// with three items, index 2 does.
				if (i == items.size() - 1) {
					setStatus(status);
				}
				// Dates are matched by index, so when there are fewer ns1:i than ns1:f elements,
				// the extra items fall through to a single-column row.
				if(dates.size()>i) {
					String date = dates.get(i).text();
					// If the status text already contains the date, a separate date column would
					// repeat it, so the item drops to the single-column row below; otherwise it
					// becomes a date plus status row and the loop moves on.
					if (!status.contains(date)) {
						ShipmentOperation so = new ShipmentOperation(date, status, "");
						addToVelocityContext(so);
						continue;
					}
				}
				// Fallback row that puts the whole status text in one column.
				ShipmentOperation so = new ShipmentOperation(status, "", "");
				so.setSingleColumn(true);
				addToVelocityContext(so);
			}

			velocityContext.put("hideDetails",true);
			return velocityContext;

		}

		@Override
		protected HttpResponse performRequest() throws URISyntaxException, IOException {
			HttpPost request = getPostRequest();
			setURL(request,"http://m.hongkongpost.com/mobileAppWS/services/MailTrackingDetail");
			// SOAP 1.1 style headers: an XML content type and an empty SOAPAction value.
			request.setHeader("Content-Type","text/xml;charset=utf-8");
			request.setHeader("SOAPAction","");
			request.setHeader("User-Agent","ksoap2-android/2.6.0+");
			// The envelope is fixed text except for the %s inside itemNo, which String.format
			// fills with the tracking number.
			String requestBody =  String.format("" +
					"<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\" xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\"><v:Header /><v:Body><n0:mailTrackingDetail id=\"o0\" c:root=\"1\" " +
					"xmlns:n0=\"http://webServices.hkpost.com/\"><ud i:type=\"n1:UserData\" xmlns:n1=\"com.hkpost.android.wsclient\"><deviceName i:type=\"d:string\">Android</deviceName><model i:type=\"d:string\">samsung SM-N900</model><osVersion i:type=\"d:string\">4.4.2</osVersion><udid i:type=\"d:string\">00000000-0000-0000-0000-000000000000</udid><version i:type=\"d:double\">1.61</version></ud><itemNo i:type=\"d:string\">%s</itemNo></n0:mailTrackingDetail></v:Body></v:Envelope>\n",trackingNumber);
			request.setEntity(new StringEntity(requestBody));
			return httpClient.execute(request,httpContext);
		}
	}
}
