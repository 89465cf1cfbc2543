/*
 * Tracks parcels of this carrier by requesting its English tracking page with a GET and converting
 * the rows of the table with id Table2 into operations. The constructor fills inherited settings,
 * including a pattern of two letters, nine digits and ES and an ISO-8859-1 response encoding.
 * track starts a CorreosAsynchTask and returns null, and the task's performRequest and
 * getVelocityContext fetch and parse the page.
 */
package com.jalrivia.android.parceltracker.company;

import com.jalrivia.android.packagetracker.R;
import com.jalrivia.android.parceltracker.AbstractShippingCompany;
import com.jalrivia.android.parceltracker.ProgressDisplay;
import com.jalrivia.android.parceltracker.ShippingCompany;
import com.jalrivia.android.parceltracker.TrackingAsyncTask;
import com.jalrivia.android.parceltracker.TrackingException;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HttpContext;
import org.apache.velocity.VelocityContext;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class Correos extends AbstractShippingCompany  {
	
	protected CorreosAsynchTask correosAsynchTask;
	
	public Correos() {
		tnPattern = "[a-zA-Z]{2}\\d{9}ES";
		cssFileName = "correos.css";	
		// Of the carriers in this package, only this one sets htmlResponseEncoding, naming
		// ISO-8859-1 for its pages.
		htmlResponseEncoding = "iso-8859-1";
		id = 63;
		companyNameResourceId = R.string.correos;
		helpTextResourceId = R.string.kargo_numbarasi_formati_thailand_post;
		companyLogoResourceId = R.drawable.correos;
	}	
	
	@Override
	public HttpResponse track(String trackingNumber, String captcha,
			HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay)
			throws TrackingException {		
		correosAsynchTask = new CorreosAsynchTask(this, trackingNumber, httpClient, httpContext, progressDisplay);
		correosAsynchTask.execute();
		return null;
	}

	class CorreosAsynchTask extends TrackingAsyncTask {
		
		CorreosAsynchTask(ShippingCompany shippingCompany, String trackingNumber, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) {
			super(shippingCompany, trackingNumber, progressDisplay, httpClient, httpContext);
		}
		
		@Override
		protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
			VelocityContext context = super.getVelocityContext(responseFromServer);
			Document doc = Jsoup.parse(responseFromServer);
	        Elements details = doc.select("#Table2 tr");
			// Only a page without any row under #Table2 is rejected; choosing rows and columns is
			// left to the inherited helper with the positions passed below.
			if (details.size() == 0) {
				throw new TrackingException("Invalid tracking number:" + trackingNumber);
			}			
			addToVelocityContext(details, 2, 0, -1, 1, -1, -1, -1);
			return context;
		}
		
		@Override
		protected HttpResponse performRequest() throws URISyntaxException, IOException {
			HttpGet get = getGetRequest();
			String url = "http://aplicacionesweb.correos.es/localizadorenvios/track.asp?numero=%s&idiomaCorreos=en_GB";
			setURL(get, String.format(url, trackingNumber));
			// Besides the URL with the number and idiomaCorreos=en_GB, the GET gets the HTML
			// content type from the inherited helper before running with the shared context.
			setContentTypeHtml(get);
			HttpResponse resp = httpClient.execute(get, httpContext);
			return resp;
		}
	}
}
