/*
 * Tracks items by fetching a search results page with GET and reading its event and detail tables.
 * performRequest builds the search address from the tracking number and a locale chosen by
 * getLanguage. getVelocityContext throws TrackingException when the .tableType01 table has no body
 * rows. Otherwise it adds those rows and checks that at least one shipment resulted. It then tries
 * to read receiver and packaging details, and a failure there does not stop tracking.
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
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class JapanPost extends AbstractShippingCompany {

	protected JapanPostAsynchTask japanPostAsynchTask;

	public JapanPost() {
		// Either 11 or 12 digits, or two letters, nine digits and JP, e.g. 123456789012 or
		// EE123456789JP.
		tnPattern = "\\d{11,12}|[a-zA-Z]{2}\\d{9}JP";
		cssFileName = "japanese_post.css";
		id = 75;
		companyNameResourceId = R.string.JapanesePost;
		helpTextResourceId=R.string.kargo_numbarasi_formati_thailand_post;
		companyLogoResourceId=R.drawable.japan_post;
	}

	/**
	 * Returns null; the GET is made by the task's performRequest.
	 */
	@Override
	public HttpResponse track(String trackingNumber, String captcha, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) throws TrackingException {
		japanPostAsynchTask = new JapanPostAsynchTask(this, trackingNumber,httpClient,httpContext, progressDisplay);
		japanPostAsynchTask.execute();
		return null;
	}

	class JapanPostAsynchTask extends TrackingAsyncTask {
		JapanPostAsynchTask(ShippingCompany shippingCompany, String trackingNumber, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) {
			super(shippingCompany, trackingNumber, progressDisplay, httpClient, httpContext);
		}

		@Override
		protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
			VelocityContext velocityContext = super.getVelocityContext(responseFromServer);
			final Document doc = Jsoup.parse(responseFromServer);
			Elements eventRows = doc.select(".tableType01 tbody tr");
			// An empty event table is treated as an unknown number and ends parsing before any row
			// is added.
			if(eventRows.size()==0){
				throw new TrackingException("Invalid tracking number:" + trackingNumber);
			}
			addToVelocityContext(eventRows,-2, 0,-1,1,2,3,4);

			checkThereExistAtLeastOneShipment(velocityContext);
			// Detail parsing is optional: any exception is printed and the context already built
			// is still returned.
			try {
				Elements contactDetails = doc.select(".tableType03 tbody tr");
				// At least two rows are needed because the data comes from the second row, index
				// 1.
				if (contactDetails.size()>1) {
					Elements tdList = contactDetails.get(1).select("td");
					// Three cells are needed because cells 1 and 2 are read; name and phone are
					// joined with ", ".
					if (tdList.size()>2) {
						String name = cleanText(tdList.get(1).text());
						String tel = cleanText(tdList.get(2).text());
						String deliveryName = appendValueWithSeparator(name,tel,", ");
						setReceiverName(deliveryName);
					}
				}
				Elements packaging = doc.select(".tableType01 tbody tr");
				if (packaging.size()>1) {
					Element row = packaging.get(1);
					Elements tdList = row.select("td");
					// Service type and extra info come from cells 1 and 2 of the second row and
					// are joined with ", ".
					if (tdList.size()>2) {
						String serviceType = cleanText(tdList.get(1).text());
						String additionalInfo = cleanText(tdList.get(2).text());
						setPackaging(appendValueWithSeparator(serviceType,additionalInfo,", "));
					}
				}
			}catch (Exception e){
				e.printStackTrace();
			}


			return velocityContext;
		}
		
		@Override
		protected HttpResponse performRequest() throws URISyntaxException, IOException, InterruptedException {
			HttpGet request = getGetRequest();
			// The value returned by getLanguage becomes the locale parameter of the search
			// address.
			String language = getLanguage(new String[]{"jp"},"en");
			// Besides the tracking number and locale, the remaining query parameters are fixed
			// values.
			String url = String.format("https://trackings.post.japanpost.jp/services/srv/search/?requestNo1=%s&search.x=89&search.y=13&search=Tracking+start&locale=%s&startingUrlPatten=",trackingNumber,language);
			setURL(request, url);
			return httpClient.execute(request,httpContext);
		}
	}
}
