/*
 * Tracks parcels through a SOAP operation-history service. track starts a
 * RussianPostTrackingAsyncTask, which posts an XML envelope holding the barcode and a language
 * code. It then parses the XML reply with Jsoup into a newest-first operation list, plus optional
 * sender and mail category. The default locale, tested by isLanguageRussian, sets both the
 * requested language and the language of the country names that are read.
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
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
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

public class RussianPost extends AbstractShippingCompany {

	/**
	 * Holds the task started by the latest track call; each call replaces it.
	 */
	protected RussianPostTrackingAsyncTask russianPostAsyncTask;

	@Override
	public HttpResponse track(final String trackingNumber, final String captcha, final HttpClient client, final HttpContext httpContext, final ProgressDisplay progressDisplay) throws TrackingException {
		russianPostAsyncTask = new RussianPostTrackingAsyncTask(this, trackingNumber.toUpperCase(Locale.ENGLISH), client, httpContext, progressDisplay);
		russianPostAsyncTask.execute();
		return null;
	}

	public RussianPost() {
		id = 21;
		cssFileName = "russian.css";
		helpTextResourceId = R.string.kargo_numbarasi_formati_russian_post;
		companyNameResourceId = R.string.russian_post;
		companyLogoResourceId = R.drawable.russian_post;
		// Two uppercase letters, nine digits and "RU", e.g. "AB123456789RU"; track uppercases
		// input before the request.
		tnPattern = "[A-Z]{2}\\d{9}RU";
	}

	class RussianPostTrackingAsyncTask extends TrackingAsyncTask {

		private HttpClient httpClient;
		private final HttpContext httpContext;
		private String trackingNumber;

		RussianPostTrackingAsyncTask(final ShippingCompany shippingCompany, final String trackingNumber, final HttpClient client, final HttpContext httpContext, final ProgressDisplay progressDisplay) {
			super(shippingCompany, trackingNumber, progressDisplay);
			this.trackingNumber = trackingNumber;
			httpClient = client;
			this.httpContext = httpContext;
		}

		@Override
		protected VelocityContext getVelocityContext(final String responseFromServer) throws Exception {
			final VelocityContext velocityContext = super.getVelocityContext(responseFromServer);
			// Stripping the "ns2:" prefix lets plain tag selectors such as "historyRecord" and
			// "Sndr" match the reply's elements.
			final Document document = Jsoup.parse(responseFromServer.replace("ns2:", ""));
			final Elements operations = document.select("historyRecord");
			final List<ShipmentOperation> operationList = new ArrayList<ShipmentOperation>(operations.size()); 
			final Elements sndr = document.select("Sndr");
			// Sender and mail category are optional; each is added only when present, taken from
			// the first match.
			if(sndr.size() > 0) {
				velocityContext.put("senderName", sndr.first().text());
			}
			final Elements mailCtg = document.select("MailCtg");
			if(mailCtg.size() > 0) {
				velocityContext.put("deliveryType", mailCtg.first().text());
			}
			// newest record comes last in the response
			for(int i = operations.size() - 1; i >= 0; i--) {
				final Element operation = operations.get(i);
				String location = operation.select("OperationAddress Description").text().trim();
				String country;
				// The country name is read in the same language the request asked for.
				if(isLanguageRussian()) {
					country = operation.select("CountryFrom NameRU").text().trim();
				} else {
					country = operation.select("CountryFrom NameEN").text().trim();
				}
				// The country is appended unless its text contains "null", so "Moscow" and
				// "Russia" give "Moscow Russia", while an empty country gives "Moscow ".
				if(country != null && !country.contains("null")) {
					location += " " + country;
				}
				String description = operation.select("OperAttr Name").text().trim();
				String dateTime = operation.select("OperDate").text().trim();
				// Dates pass through the outer company's formatDateTime before display.
				dateTime = RussianPost.this.formatDateTime(dateTime);
				final ShipmentOperation shipmentOperation = new ShipmentOperation(dateTime, description, location);
				operationList.add(shipmentOperation);
				// The first record handled by this loop is the last one in the reply, so the
				// newest operation supplies the status.
				if(i == operations.size() - 1) {
					velocityContext.put("status", description);
				}
			}
			
			// A reply without any historyRecord elements throws instead of producing an empty
			// list.
			if(operationList.size() == 0) {
				throw new TrackingException("Invalid tn for Russian Post:" + trackingNumber);
			} else {
				velocityContext.put("operations", operationList);
			}
			return velocityContext;
		}

		@Override
		protected HttpResponse performRequest() throws URISyntaxException, IOException, KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyManagementException {
			final String requestBody = "<?xml version='1.0' encoding='UTF-8'?>\n<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"\nxmlns:ns1=\"http://russianpost.org/operationhistory/data\">\n  <SOAP-ENV:Body>\n    <ns1:OperationHistoryRequest>\n      <ns1:Barcode>#TN</ns1:Barcode>\n      <ns1:Language>#LNG</ns1:Language>\n    </ns1:OperationHistoryRequest>\n  </SOAP-ENV:Body>\n</SOAP-ENV:Envelope>";
			// #TN and #LNG are placeholders in the envelope; the language code is RUS or ENG
			// according to the device locale, matching the names parsed later.
			String s = requestBody.replace("#TN", trackingNumber);
			if(isLanguageRussian()) {
				s = s.replace("#LNG", "RUS");
			} else {
				s = s.replace("#LNG", "ENG");
			}
			final HttpPost request = new HttpPost();
			request.setEntity(new StringEntity(s));
			request.setHeader("Content-Type", "text/xml; Charset=UTF-8");
			setURL(request, "http://voh.russianpost.ru:8080/niips-operationhistory-web/OperationHistory");
			return httpClient.execute(request, httpContext);
		}

		private boolean isLanguageRussian() {
			// getISO3Language returns lowercase three-letter codes such as "rus", hence the
			// case-insensitive comparison.
			return Locale.getDefault().getISO3Language().equalsIgnoreCase("RUS");
		}
	}
}
