/*
 * Configures a carrier through base-class fields (a number pattern of two letters, nine digits and
 * UA, plus stylesheet, id, name and logo) and tracks with a static async task. performRequest
 * loads a search page, then the service page, whose hidden form fields are copied into a POST
 * together with the barcode and search-button fields. After that response is consumed, it fetches
 * the operation list page with the same client and context, and getVelocityContext turns the rows
 * of that page into operations.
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
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.protocol.HttpContext;
import org.apache.velocity.VelocityContext;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class UkrPost extends AbstractShippingCompany
{

	/**
	 * Holds the most recently started task; each track call replaces it.
	 */
	protected UkrPostAsyncTask ukrPostAsyncTask;

	public UkrPost()
	{
		tnPattern = "[A-Z]{2}\\d{9}UA";
		cssFileName = "ukrpost.css";
		id = 39;
		companyNameResourceId = R.string.ukrpost;
		companyLogoResourceId = R.drawable.ukrpost;
	}

	@Override
	public HttpResponse track(String trackingNumber, String recaptchaParameter, HttpClient httpClient, HttpContext httpContext, final ProgressDisplay progressDisplay)
					throws TrackingException
	{
		ukrPostAsyncTask = new UkrPostAsyncTask(this, trackingNumber, httpClient, httpContext, progressDisplay);
		ukrPostAsyncTask.execute();
		return null;
	}

	/**
	 * Being static, the task keeps no outer reference and receives the client and context through
	 * the superclass constructor.
	 */
	static class UkrPostAsyncTask extends TrackingAsyncTask
	{
		UkrPostAsyncTask(ShippingCompany shippingCompany, String trackingNumber, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressObject)
		{
			super(shippingCompany, trackingNumber, progressObject, httpClient, httpContext);
		}


		@Override
		protected VelocityContext getVelocityContext(String responseFromServer) throws Exception
		{
			VelocityContext velocityContext = super.getVelocityContext(responseFromServer);

			Document document = Jsoup.parse(responseFromServer);
			Elements archiveTable = document.select("table tbody tr");
			// A page with no table body rows means nothing was found, so tracking fails with the
			// number in the message.
			if (archiveTable.size() == 0)
			{
				throw new TrackingException("Can not track:" + trackingNumber);
			}
			addToVelocityContext(archiveTable, -3, 0, -1, 3, -1, 2, -1);

			return velocityContext;
		}

		@Override
		protected HttpResponse performRequest() throws URISyntaxException, IOException
		{
			// The same language code goes into both page URLs, with "en" passed as the default.
			String language = getLanguage(new String[]{"ru", "ua"}, "en");
			String touchURL = "http://ukrposhta.ua/" + language + "/vidslidkuvati-forma-poshuku";
			// Only the request itself matters here; the body of this first page is not used.
			getPageAsString(touchURL);
			String mainURL = "http://services.ukrposhta.com/barcodesingle/default.aspx?culture=" + language;
			String pageAsString = getPageAsString(mainURL);
			// Hidden fields from the service page are set first and the search fields after them,
			// in one POST.
			Map<String, String> hiddenFormElements = getHiddenFormElements(pageAsString);
			HttpPost request = getPostRequest();
			setContentTypeHtml(request);
			setContentTypeFormURLEncoded(request);

			setFormFields(request, hiddenFormElements);

			setFormFields(request,
							"ctl00$centerContent$txtBarcode", trackingNumber,
							"ctl00$centerContent$scriptManager", "ctl00$centerContent$scriptManager|ctl00$centerContent$btnFindBarcodeInfo",
							"__ASYNCPOST", "true",
							"ctl00$centerContent$btnFindBarcodeInfo", "Search"
			);


			setURL(request, mainURL);
			setHeader(request, "Accept", "*/*");
			HttpResponse response = httpClient.execute(request, httpContext);
			// Consume the search response before loading the operation list
			getRequestBodyAsString(response);

			// The operation list is fetched only after the search POST, on the same client and
			// context, so this order must be kept.
			HttpResponse page = getPage("http://services.ukrposhta.com/barcodesingle/OperationList.aspx");

			return page;

		}

	}
}
