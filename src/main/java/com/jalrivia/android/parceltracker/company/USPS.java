/*
 * Describes one carrier to the app: it accepts tracking numbers of two letters, nine digits and a
 * trailing US, and supplies display resources, a tracking link and tracking through an inner async
 * task. track upper-cases the number and starts the task. performRequest fetches the tracking page
 * for that number with a GET. getVelocityContext parses the returned HTML with Jsoup into a
 * Velocity context holding a delivery type, the newest status and a list of movements.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HttpContext;
import org.apache.velocity.VelocityContext;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class USPS extends AbstractShippingCompany
{

	@Override
	public ShippingCompany.TRACKING_NUMBER_MATCH isMatch(String trackingNumber)
	{
		// Upper-casing first lets lower-case input match, so "ab123456789us" becomes
		// "AB123456789US" and is an exact match.
		return trackingNumber.toUpperCase(Locale.ENGLISH).matches("[A-Z]{2}\\d{9}US")
						? ShippingCompany.TRACKING_NUMBER_MATCH.EXACT_MATCH
						: ShippingCompany.TRACKING_NUMBER_MATCH.DOES_NOT_MATCH;
	}

	@Override
	public int getCompanyLogo(Resources resource)
	{
		return R.drawable.usps;
	}

	@Override
	public String getHeaderImageName()
	{
		return "yurtici_kargo_large.png";
	}

	@Override
	public String getCSSFileName()
	{
		return "usps.css";
	}

	@Override
	public String getMoreInfoLink(String trackingNumber)
	{
		// The #{TN} placeholder is replaced literally with the number as given; performRequest
		// passes the already upper-cased number.
		return "https://tools.usps.com/go/TrackConfirmAction.action?tRef=fullpage&tLc=1&tLabels=#{TN}"
						.replace("#{TN}", trackingNumber);
	}

	@Override
	public int getId()
	{
		return 18;
	}

	@Override
	public String getHelpText(Resources resources)
	{
		return resources.getString(R.string.kargo_numbarasi_formati_usps);
	}

	@Override
	public String getCompanyName(Resources resources)
	{
		return resources.getString(R.string.usps);
	}

	@Override
	public HttpResponse track(String trackingNumber, String recaptchaParameter, HttpClient httpclient, HttpContext httpContext, final ProgressDisplay progressDisplay) throws TrackingException
	{
		USPSAsyncTask uspsAsyncTask = new USPSAsyncTask(this, trackingNumber.toUpperCase(Locale.ENGLISH), httpclient, progressDisplay);
		uspsAsyncTask.execute("https://tools.usps.com/go/TrackConfirmAction.action?tRef=fullpage&tLc=1&tLabels=#{TN}");
		// The response is parsed inside the task once it arrives, so nothing is returned here.
		return null;
	}

	class USPSAsyncTask extends TrackingAsyncTask
	{
		/**
		 * Both fields are read by performRequest, which builds the URL from the number and runs
		 * the request on this client.
		 */
		private String trackingNumber;
		private HttpClient httpclient;

		USPSAsyncTask(ShippingCompany shippingCompany, String trackingNumber, HttpClient httpclient, ProgressDisplay progressDisplay)
		{
			super(shippingCompany, trackingNumber, progressDisplay);
			this.trackingNumber = trackingNumber;
			this.httpclient = httpclient;
		}

		@Override
		protected VelocityContext getVelocityContext(String responseFromServer) throws Exception
		{
			VelocityContext velocityContext = super.getVelocityContext(responseFromServer);

			Document document = Jsoup.parse(responseFromServer);
			Elements trackingResults = document.select("#tracking-results");
			String product = trackingResults.select("div.product ul").text();
			String features = trackingResults.select("div.features ul").text();
			// deliveryType joins the product and features list texts with a hyphen; when neither
			// list exists, Jsoup's text() of an empty selection is an empty string and the value
			// is just "-".
			velocityContext.put("deliveryType", product + "-" + features);

			// Read the movements
			Elements operationsTable = trackingResults.select("#tc-hits");
			Elements operationRows = operationsTable.select("tbody tr");
			List<ShipmentOperation> shipmentOperationList = new ArrayList<ShipmentOperation>(operationRows.size());
			for (int i = 0; i < operationRows.size(); i++)
			{
				Element tableRow = operationRows.get(i);
				Elements rowData = tableRow.select("td");
				// Rows with fewer than three cells are skipped and produce no movement.
				if (rowData.size() >= 3)
				{
					String date = rowData.get(0).text();
					String operation = rowData.get(1).text();
					String location = rowData.get(2).text();
					ShipmentOperation shipmentOperation = new ShipmentOperation(date, operation, location);
					// Dates longer than 30 characters mark the row as single-column for the
					// template.
					if (date.length() > 30)
					{
						// If date is long like date time zone pairs than change the table structure
						shipmentOperation.setSingleColumn(true);
					}

					shipmentOperationList.add(shipmentOperation);
					// The index is counted over all rows, so the status comes only from the first
					// row, which is taken as the newest; if that row has fewer than three cells,
					// no status is put.
					if (i == 0)
					{
						// Put the newest status over here
						velocityContext.put("status", operation);
					}
				}
			}
			velocityContext.put("operations", shipmentOperationList);

			return velocityContext;
		}

		@Override
		protected HttpResponse performRequest() throws URISyntaxException, IOException
		{
			HttpGet request = getGetRequest();
			request.setHeader("Accept", "ext/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
			// The URL comes from the outer getMoreInfoLink, not from the string given to execute.
			request.setURI(new URI(USPS.this.getMoreInfoLink(trackingNumber)));
			HttpResponse response = httpclient.execute(request);
			return response;
		}
	}

	@Override
	public String getHtmlResponseEncoding()
	{
		return "UTF-8";
	}
}
