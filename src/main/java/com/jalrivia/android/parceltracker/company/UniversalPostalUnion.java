/*
 * Configures a general postal tracking service through base-class fields and tracks with an inner
 * async task that runs a two-request form search on the shared client and context. A GET of the
 * search page supplies hidden form fields. A POST then sends those fields plus the tracking number
 * and search button. Operations are read from the rows of the second table inside the main update
 * panel. For numbers ending in CN, numeric locations are replaced with city names from ChinaPost
 * when one exists.
 */
package com.jalrivia.android.parceltracker.company;

import com.jalrivia.android.packagetracker.R;
import com.jalrivia.android.parceltracker.AbstractShippingCompany;
import com.jalrivia.android.parceltracker.ProgressDisplay;
import com.jalrivia.android.parceltracker.ShipmentOperation;
import com.jalrivia.android.parceltracker.ShippingCompany;
import com.jalrivia.android.parceltracker.TrackingException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.protocol.HttpContext;
import org.apache.velocity.VelocityContext;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class UniversalPostalUnion extends AbstractShippingCompany
{

	public UniversalPostalUnion()
	{
		tnPattern = "\\.+";
		cssFileName = "universal_postal_union.css";
		id = 102;
		companyNameResourceId = R.string.universal_postal_union;
		helpTextResourceId = R.string.universal_postal_union_help;
		companyLogoResourceId = R.drawable.universal_postal_union;
	}

	@Override
	public HttpResponse track(String trackingNumber, String recaptchaParameter, HttpClient httpClient, HttpContext httpContext, final ProgressDisplay progressDisplay)
					throws TrackingException
	{
		// TrackingAsyncTask here is the inner class, which shadows the base type of the same
		// simple name.
		TrackingAsyncTask trackingAsyncTask = new TrackingAsyncTask(this, trackingNumber, httpClient, httpContext, progressDisplay);
		trackingAsyncTask.execute();
		return null;
	}

	/**
	 * The superclass must be fully qualified because this inner class reuses its simple name.
	 */
	class TrackingAsyncTask extends com.jalrivia.android.parceltracker.TrackingAsyncTask
	{
		private HttpClient httpClient;
		private final HttpContext httpContext;

		TrackingAsyncTask(ShippingCompany shippingCompany, String trackingNumber, HttpClient httpclient, HttpContext httpContext, ProgressDisplay progressDisplay)
		{
			super(shippingCompany, trackingNumber, progressDisplay);
			this.httpClient = httpclient;
			this.httpContext = httpContext;
		}

		@Override
		protected VelocityContext getVelocityContext(String responseFromServer) throws Exception
		{
			VelocityContext velocityContext = super.getVelocityContext(responseFromServer);

			Document document = Jsoup.parse(responseFromServer);

			Elements operations = document.select("#updatePanelMain table:nth-of-type(2) tr");
			addToVelocityContext(operations, -1, 0, -1, 1, 3, 2, -1);
			checkThereExistAtLeastOneShipment(velocityContext);

			// Check China tracking numbers and map zip codes to the cities
			if (trackingNumber.endsWith("CN"))
			{
				// The cast is unchecked; entries are changed in place, so the list already in the
				// context shows the new locations.
				List<ShipmentOperation> movements = (List<ShipmentOperation>) velocityContext.get("operations");
				for (ShipmentOperation movement : movements)
				{
					String location = movement.getLocation();
					try {
						// A location that is not a plain integer, such as a city name, throws
						// NumberFormatException and stays as it is, and a zip with no mapped city
						// also stays.
						String city = ChinaPost.getCityFromZip(Integer.valueOf(location));
						if (city != null)
							movement.setLocation(city);
					} catch (NumberFormatException ignore) {
					}
				}
			}
			return velocityContext;
		}

		@Override
		protected HttpResponse performRequest() throws URISyntaxException, IOException
		{
			String mainURL = "http://globaltracktrace.ptc.post/gtt.web/Search.aspx";
			HttpGet getRequest = getGetRequest();
			setURL(getRequest, mainURL);
			HttpResponse responseToGet = httpClient.execute(getRequest, httpContext);
			// The GET body is read in full so its hidden form fields can be sent back in the POST.
			String responseToGetBody = getRequestBodyAsString(responseToGet);
			Map<String, String> formParams = getHiddenFormElements(responseToGetBody);
			HttpPost request = getPostRequest();
			setContentTypeFormURLEncoded(request);

			setFormFields(request, formParams);

			// These search fields are added after the hidden fields copied from the GET response.
			setFormFields(request,
							"scriptManager", "updatePanelMain|btnSearch",
							"txtItemID", trackingNumber,
							"btnSearch", "Search",
							"__ASYNCPOST", "false"
			);

			setURL(request, mainURL);
			HttpResponse response = httpClient.execute(request, httpContext);
			return response;
		}
	}
}
