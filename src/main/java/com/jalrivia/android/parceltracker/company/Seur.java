/*
 * Tracks Seur shipments in two stages. getCaptchaURL loads the tracking page on a background task,
 * follows the captcha script it links to, keeps the challenge token in captchaChallange and hands
 * an image URL to the ProgressDisplay. track then starts SeurAsyncTask, which posts the number,
 * the user's captcha answer and that stored challenge, then scrapes shipment details and status
 * history from the returned HTML. Because the challenge lives on the company object, a captcha
 * fetch has to complete before track, and each newer fetch replaces the token later posts use.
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
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Seur extends AbstractShippingCompany {

	/**
	 * Written on the background thread of getCaptchaURL and read by SeurAsyncTask.performRequest;
	 * it stays null until a fetch reaches the script's JSON.
	 */
	private String captchaChallange;

	/**
	 * Takes the first two letters of the default locale's language and falls back to en for
	 * anything but en, pt, fr or es, so a German locale gets the en page.
	 */
	private URI getURI() throws URISyntaxException{
		String lang = Locale.getDefault().getLanguage().substring(0, 2);
		if(!lang.equals("en") && !lang.equals("pt") && !lang.equals("fr") && !lang.equals("es")){
			lang = "en";
		}
		String url = "http://www.seur.com/#{LANG}/seguimiento-online.do";
		url = url.replace("#{LANG}", lang);
		return new URI(url);		
	}

	@Override
	public TRACKING_NUMBER_MATCH isMatch(String trackingNumber) {
		// Only a string of exactly fourteen digits is an exact match; thirteen or fifteen digits,
		// or any letter, gives DOES_NOT_MATCH.
		return trackingNumber.toUpperCase(Locale.ENGLISH).matches("\\d{14}") ? 
				TRACKING_NUMBER_MATCH.EXACT_MATCH : 
				TRACKING_NUMBER_MATCH.DOES_NOT_MATCH;
	}
	
	@Override
	public int getCompanyLogo(Resources r) {
		return R.drawable.seur;
	}
	
	/**
	 * Fetches the captcha asynchronously and returns null at once; onPostExecute later passes the
	 * URL to progressDisplay.updateCaptchaURL or shows a toast on error. trackingNumber is not
	 * used.
	 */
	@Override
	public String getCaptchaURL(String trackingNumber, final ProgressDisplay progressDisplay) {
		final AsyncTask<String, String,String> captchaURLFetcher = new AsyncTask<String, String,String>(){
			protected void onPreExecute() {
				progressDisplay.startProgress();
			}

			@Override
			protected String doInBackground(String... params) {
				String result = null;
				// The display's client and context serve both requests, and one HttpGet is reused
				// with only its URI changed.
				final HttpContext httpContext = progressDisplay.getHttpContext();
				final HttpClient httpClient = progressDisplay.getHttpClient();
				final HttpGet httpGet = new HttpGet();
				try{
					httpGet.setURI(getURI());
					HttpResponse response = httpClient.execute(httpGet, httpContext);
					int statusCode = response.getStatusLine().getStatusCode();
					if(statusCode == 200){
						HttpEntity entity = response.getEntity();
						String responseBodyString = EntityUtils.toString(entity, getHtmlResponseEncoding());
						Document doc = Jsoup.parse(responseBodyString);
						Elements select = doc.select(".tablacapcha");
						// Without a .tablacapcha element result stays null, which onPostExecute
						// treats as no error and passes on to updateCaptchaURL.
						if(select.size() > 0){
							String captchaScriptURL = select.select("script").attr("src");
							httpGet.setURI(new URI(captchaScriptURL));
							response = httpClient.execute(httpGet, httpContext);
							statusCode = response.getStatusLine().getStatusCode();
							entity = response.getEntity();
							if(statusCode == 200){
								responseBodyString = EntityUtils.toString(entity, getHtmlResponseEncoding());
								// Everything before the first brace is cut so JSONObject can parse
								// the object; a script without a brace gives index -1, substring
								// throws and the catch reports it as an error: result.
								int startOfJson = responseBodyString.indexOf("{");
								responseBodyString = responseBodyString.substring(startOfJson);
								JSONObject jsonCaptchaChallange = new JSONObject(responseBodyString);
								// Stored before the image URL is built, so the tracking post sends
								// the challenge that matches the image shown to the user.
								captchaChallange = jsonCaptchaChallange.getString("challenge");
								result = "https://www.google.com/recaptcha/api/image?c="+captchaChallange;
							} else {
								result = "error:Can not download captcha, status:"+statusCode;
							}
						}
					} else {
						result = "error:Can not download captcha, status:"+statusCode;
					}
				}catch(Exception e){
					result = "error:"+e.getLocalizedMessage();
				}
				return result;
			}

			@Override
			protected void onPostExecute(String newCaptchaURL) {
				progressDisplay.stopProgress(null);
				// Only results starting with error: show the long toast; any other value, null
				// included, goes to updateCaptchaURL.
				if(newCaptchaURL != null && newCaptchaURL.startsWith("error:")){
					Toast toast = Toast.makeText(ShipmentTrackingApplication.getContext(), R.string.captcha_resmi_indirilemiyor, Toast.LENGTH_LONG);
					toast.show();	
				} else {
					progressDisplay.updateCaptchaURL(newCaptchaURL);
				}
			}			
		};
		captchaURLFetcher.execute("");
		return null;
	}	
	
	
	@Override
	public String getHeaderImageName() {
		return "";
	}
	
	@Override
	public String getCSSFileName() {
		return "seur.css";
	}
	
	@Override
	public String getMoreInfoLink(String trackingNumber) {
		return null;
	}
	
	@Override
	public int getId() {
		return 29;
	}
	
	@Override
	public String getHelpText(Resources resources) {
		return resources.getString(R.string.kargo_numbarasi_formati_seur);
	}
	
	@Override
	public String getCompanyName(Resources resources) {
		return resources.getString(R.string.seur);
	}
	
	/**
	 * Returns null immediately; results come from SeurAsyncTask. The number is upper-cased first,
	 * and performRequest sets the real URI from getURI.
	 */
	@Override
	public HttpResponse track(
			String trackingNumber,
            String captcha,
			HttpClient httpClient,
			HttpContext httpContext,
			ProgressDisplay progressDisplay) throws TrackingException {
		SeurAsyncTask seurAsyncTask = new SeurAsyncTask(this, trackingNumber.toUpperCase(Locale.ENGLISH), 
				captcha, httpClient, httpContext, progressDisplay);
		seurAsyncTask.execute("http://www.seur.com/#{LANG}/seguimiento-online.do");
        return null;
	}
	
	
	class SeurAsyncTask extends TrackingAsyncTask {
		private String trackingNumber;
		private final String captcha;
		private HttpClient httpClient;
		private final HttpContext httpContext;
		
		SeurAsyncTask(ShippingCompany shippingCompany, 
                        String trackingNumber,
                        String captcha,
                        HttpClient httpClient,
                        HttpContext httpContext,
                        ProgressDisplay progressDisplay) {
			super(shippingCompany, trackingNumber, progressDisplay);
			this.trackingNumber = trackingNumber;
			this.captcha = captcha;
			this.httpClient = httpClient;
			this.httpContext = httpContext;
		}
		
		@Override
		protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
			VelocityContext velocityContext = super.getVelocityContext(responseFromServer);
			final Document document = Jsoup.parse(responseFromServer);
			Elements detailsTable = document.select("#seguimientoOnlineForm .tablaEnvio");
			// A page without the details table inside the tracking form is reported as an invalid
			// tracking number, as is one with fewer than six rows.
			if(detailsTable.size() == 0){
				throw new TrackingException("Invalid tracking number:"+trackingNumber);
			}
			Elements rows = detailsTable.select("tr");
			if(rows.size() < 6){
				throw new TrackingException("Invalid tracking number:"+trackingNumber);
			}
			// Fixed row positions: row three's two td.valor cells give shipment date and delivery
			// type, the second cell of rows five and six the sender and receiver addresses.
			Element row3 = rows.get(2);
			Elements row3Parts = row3.select("td.valor");
			String shipmentDate = row3Parts.get(0).text().trim();
			String deliveryType = row3Parts.get(1).text().trim();
			Element row5 = rows.get(4);
			Elements row5Parts = row5.select("td.valor");
			String senderAddress = row5Parts.get(1).text().trim();
			Element row6 = rows.get(5);
			Elements row6Parts = row6.select("td.valor");
			String receiverAddress = row6Parts.get(1).text().trim();
			velocityContext.put("senderAddress", senderAddress);
			velocityContext.put("receiverAddress", receiverAddress);
			velocityContext.put("shipmentDate", shipmentDate);
			velocityContext.put("receiverAddress", receiverAddress);
			velocityContext.put("deliveryType", deliveryType);

            Elements tablesDetails = document.select(".divTablaSituaciones .situacion");
			List<ShipmentOperation> shipmentOperationList = new ArrayList<ShipmentOperation>();
			// Entries are read from last to first, so the operations list reverses the page order.
			for(int i = tablesDetails.size() - 1; i >= 0; i--){
				Element situationDiv = tablesDetails.get(i);
				String dateTime = situationDiv.select(".hora").text().trim();
				String desc = situationDiv.select(".descripcion").text().trim();
				ShipmentOperation shipmentOperation = new ShipmentOperation(dateTime, desc, "");
				shipmentOperationList.add(shipmentOperation);
				// True only on the first pass, so status is the description of the last .situacion
				// element on the page; with no entries status is not set here.
				if(i == tablesDetails.size() -1){
					velocityContext.put("status", desc);
				}
			}
			velocityContext.put("operations", shipmentOperationList);
			return velocityContext;
		}
		
		/**
		 * Posts the search form with the national scope, the upper-cased number, the stored
		 * challenge and the captcha answer; any failure is wrapped in a TrackingException naming
		 * the number.
		 */
		@Override
		protected HttpResponse performRequest() throws URISyntaxException, IOException {
			HttpResponse response = null;
			try{
                URI uri = Seur.this.getURI();
				HttpPost request = getPostRequest();
				request.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
				request.setURI(uri);
				request.setHeader("Content-Type", "application/x-www-form-urlencoded");
				List<NameValuePair> formParams = new ArrayList<NameValuePair>(6);
				formParams.add(new BasicNameValuePair("segOnlineIdentificador", trackingNumber));
				formParams.add(new BasicNameValuePair("accion", "buscaEnvio"));
				formParams.add(new BasicNameValuePair("segOnlineAmbito", "nacional"));
				formParams.add(new BasicNameValuePair("recaptcha_challenge_field", captchaChallange));
				formParams.add(new BasicNameValuePair("recaptcha_response_field", captcha));
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formParams);
				request.setEntity(entity);
				response = httpClient.execute(request, httpContext);
			}catch(Exception e){
				throw new TrackingException("Can not track:"+trackingNumber, e);
			}
			return response;
		}
	}

	@Override
	public boolean isBackgroundRefreshSupported() {
		return false;
	}

	@Override
	public String getHtmlResponseEncoding() {
		// Charset used to decode both the page and the script bodies in getCaptchaURL.
		return "UTF-8";
	}
}
