/*
 * Tracks parcels through one of two web lookups chosen per query by isDomesticQuery. track
 * uppercases the number and starts a PostNLAsyncTask. performRequest and getVelocityContext both
 * branch on the same test, so each response is read by the matching parser. The international path
 * posts the number and reads table rows; the domestic path opens a claim URL with barcode and
 * postcode, then parses an inbox page fetched on the same HTTP context.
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
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.velocity.VelocityContext;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PostNL extends AbstractShippingCompany {

	public PostNL() {
		// Accepts two uppercase letters, nine digits and "NL" (e.g. "AB123456789NL"), or "3S",
		// four uppercase letters and nine digits (e.g. "3SABCD123456789"); only the second form
		// can take the domestic path.
		tnPattern = "([A-Z]{2}\\d{9}NL)|(3S[A-Z]{4}\\d{9})";
		companyNameResourceId = R.string.postnl;
		companyLogoResourceId = R.drawable.postnl;
		helpTextResourceId = R.string.kargo_numbarasi_formati_postnl;
		id = 28;
		cssFileName = "postnl.css";
	}

	@Override
	public String getMoreInfoLink(final String trackingNumber) {
		return "http://www.postnl.post/details/";
	}

	@Override
	public HttpResponse track(final String trackingNumber, final String captcha, final HttpClient httpClient, final HttpContext httpContext, final ProgressDisplay progressDisplay) throws TrackingException {
		// Uppercasing with a fixed locale lets the "3S" prefix test match lowercase input; the
		// task handles the response, so null is returned.
		final PostNLAsyncTask postNLAsyncTask = new PostNLAsyncTask(this, trackingNumber.toUpperCase(Locale.ENGLISH), httpClient, httpContext, progressDisplay);
		postNLAsyncTask.execute("http://www.postnl.post/details/");
		return null;
	}

	@Override
	public PostCodeRequirement isPostalCodeRequired() {
		return PostCodeRequirement.OPTIONAL;
	}

	class PostNLAsyncTask extends TrackingAsyncTask {

		private HttpClient httpClient;
		private final HttpContext httpContext;
		private String trackingNumber;

		PostNLAsyncTask(final ShippingCompany shippingCompany, final String trackingNumber, final HttpClient client, final HttpContext httpContext, final ProgressDisplay progressDisplay) {
			super(shippingCompany, trackingNumber, progressDisplay);
			this.trackingNumber = trackingNumber;
			httpClient = client;
			this.httpContext = httpContext;
		}

		@Override
		protected VelocityContext getVelocityContext(final String responseFromServer) throws Exception {
			return isDomesticQuery() ? getVelocityContextForDomestic(responseFromServer) : getVelocityContextForInternational(responseFromServer);
		}

		private VelocityContext getVelocityContextForInternational(final String responseFromServer) throws Exception {
			final VelocityContext velocityContext = super.getVelocityContext(responseFromServer);
			// The not-found text is checked before parsing, so a rejected barcode fails even if
			// .detail elements are present.
			if(responseFromServer.contains("The shipment barcode was not found")) {
				throw new TrackingException("Invalid tracking number:" + trackingNumber);
			} 
			final Document doc = Jsoup.parse(responseFromServer);
			final Elements rows = doc.select(".detail");
			final List<ShipmentOperation> operations =  new ArrayList<ShipmentOperation>();
			// Declared outside the loop, so a two-cell row reuses the previous row's location:
			// "Amsterdam" on one row carries to a following row that has only a date and a
			// description.
			String location = "";
			boolean nonEmptyLocationExist = false;
			for(int i = 0; i < rows.size(); i++) {
				final Element row = rows.get(i);
				final Elements elements = row.select("td");
				
				if(elements.size() >= 2) {
					String date = elements.get(0).text().trim();
					final String description = elements.get(1).text().trim();
					
					if(elements.size() > 2) {
						location = elements.get(2).text().trim();
					} 
					if(location.length() > 0) {
						nonEmptyLocationExist = true;
					}
					
					final ShipmentOperation operation = new ShipmentOperation(date, description, location);
					operations.add(operation);
					// Only the first .detail row sets the status, and only if it has at least two
					// cells.
					if(i == 0) {
						velocityContext.put("status", description);
					}
				}
			} 
			
			if(!nonEmptyLocationExist) {
				velocityContext.put("locationLabel", "");
			}
			// Raised only when there are no .detail rows at all; rows with fewer than two cells
			// still pass, with an empty operations list.
			if(rows.size() == 0) {
				throw new TrackingException("Invalid tracking number:" + trackingNumber);
			}

			velocityContext.put("hideDetails", true);
			velocityContext.put("operations", operations);
			return velocityContext;
		}

		private VelocityContext getVelocityContextForDomestic(final String responseFromServer) throws Exception {
			final VelocityContext velocityContext = super.getVelocityContext(responseFromServer);
			final Document doc = Jsoup.parse(responseFromServer);
			
			final String senderAddress = doc.select(".block-afzender span").text().trim();
			velocityContext.put("senderAddress", senderAddress);
			final String receiverAddress = doc.select(".block-bezorgadres span").text().trim();
			velocityContext.put("receiverAddress", receiverAddress);
			final String deliveryDate = doc.select(".block-verwacht  span.sortColumn3").text().trim();
			velocityContext.put("deliveryDate", deliveryDate);
			
			// All three fields empty is treated as an unknown barcode and throws.
			if(senderAddress.length() > 0 || receiverAddress.length() > 0 || deliveryDate.length() > 0) {
				final String shipmentData = doc.select(".block-zendinggegevens").text().trim();
				addExtraInfo("_UNKNOWN", shipmentData);
				String status = doc.select(".block-status").text().trim();
				// The prefix is cut only when the status starts with it.
				if(status.indexOf("Status zending:") == 0) {
					status = status.substring("Status zending:".length());
				}
				velocityContext.put("status", status);
				final String format = "https://mijnpakket.postnl.nl/Signature/Signature?barcode=%s&postalcode=%s";
				final String url = String.format(format, trackingNumber, progressDisplay.getPostCode());
				final List<String> imageList = new ArrayList<String>();
				imageList.add(url);
				velocityContext.put("productImages", imageList);
			} else {
				throw new TrackingException("Invalid tracking number:" + trackingNumber);
			}
			return velocityContext;
		}

		@Override
		protected HttpResponse performRequest() throws URISyntaxException, IOException {
			try {
				// Any failure in either path is rethrown as a TrackingException that keeps the
				// original cause.
				return isDomesticQuery() ? performDomesticRequest() : performInternationalRequest();
			} catch (final Exception e) {
				throw new TrackingException("Can not track:" + trackingNumber, e);
			}
		}

		private boolean isDomesticQuery() {
			// "3SABCD123456789" with postcode "2595 AA" is domestic, and with "" it is
			// international; "...NL" numbers are always international. The postcode is read on
			// each call.
			return trackingNumber.startsWith("3S") && progressDisplay.getPostCode().length() > 0;
		}

		private HttpResponse performInternationalRequest() throws URISyntaxException, IOException {
			final HttpPost httppost = getPostRequest();
			httppost.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
			httppost.setHeader("Origin", "http://www.postnl.post");
			httppost.setHeader("Host", "www.postnl.post");
			httppost.setHeader("Referer", getMoreInfoLink(trackingNumber));
			httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");

			final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("barcodes", trackingNumber));
			final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, getHtmlResponseEncoding());
			httppost.setEntity(entity);
			httppost.setURI(new URI(getMoreInfoLink(trackingNumber)));
			// The first response's content is consumed to release its connection, and only the
			// second identical POST is returned.
			httpClient.execute(httppost, httpContext).getEntity().consumeContent();
			return httpClient.execute(httppost, httpContext);
		}

		private HttpResponse performDomesticRequest() throws URISyntaxException, IOException {
			final HttpGet request = getGetRequest();
			request.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
			final String format = "https://mijnpakket.postnl.nl/Claim?Barcode=%s&Postalcode=%s&vind-pakket=Zoek+mijn+pakket&Foreign=false";
			// The postcode is URL-encoded, so a value with a space such as "2595 AA" gives a valid URI.
			final String url = String.format(format, trackingNumber, URLEncoder.encode(progressDisplay.getPostCode(), "UTF-8"));
			request.setURI(new URI(url));
			// Both GETs share httpContext, so state that the claim response stores there, such as
			// cookies, is sent with the inbox request.
			httpClient.execute(request, httpContext).getEntity().consumeContent();
			
			request.setURI(new URI("https://mijnpakket.postnl.nl/Inbox/Claimed"));
			return httpClient.execute(request, httpContext);
		}
	}
}
