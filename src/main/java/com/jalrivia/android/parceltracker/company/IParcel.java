/*
 * Tracks parcels by fetching an HTML tracking page with GET and reading its event table. track
 * creates and starts an inner task. performRequest appends the tracking number to the page
 * address. getVelocityContext selects the body rows of table.table and hands them to
 * addToVelocityContext with fixed position arguments.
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

public class IParcel extends AbstractShippingCompany {
	
	/**
	 * Reassigned on every call to track.
	 */
	protected IParcelAsyncTask iParcelAsyncTask;

	public IParcel() {
		// Six word characters followed by one or more digits.
		tnPattern = "\\w{6}\\d+";
		cssFileName = "ups.css";
		id = 104;
		companyNameResourceId = R.string.iparcel;
		companyLogoResourceId = R.drawable.iparcel;
	}

	/**
	 * Returns null; the GET is made by the task's performRequest.
	 */
	@Override
	public HttpResponse track(String trackingNumber, String captcha, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) throws TrackingException {
		iParcelAsyncTask = new IParcelAsyncTask(this, trackingNumber,httpClient,httpContext, progressDisplay);
		iParcelAsyncTask.execute();
		return null;
	}

	/**
	 * Declared static, so it has no implicit reference to an enclosing instance; the company is
	 * passed in explicitly.
	 */
	static class IParcelAsyncTask extends TrackingAsyncTask {
		IParcelAsyncTask(ShippingCompany shippingCompany, String trackingNumber, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) {
			super(shippingCompany, trackingNumber, progressDisplay, httpClient, httpContext);
		}

		@Override
		protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
			VelocityContext velocityContext = super.getVelocityContext(responseFromServer);
			Document doc = Jsoup.parse(responseFromServer);
			// Only rows inside tbody of tables with class table are taken, so header rows placed
			// in thead are left out.
			Elements eventsTable = doc.select("table.table tbody tr");
			addToVelocityContext(eventsTable, 0, 1,-1,0,-1,3,2);

			return velocityContext;

			
		}
		
		@Override
		protected HttpResponse performRequest() throws URISyntaxException,
				IOException {
			HttpGet getRequest = getGetRequest();
			// The tracking number is appended directly as the trackingnumber query parameter.
			String url = "https://tracking.i-parcel.com/Home/Index?trackingnumber="+trackingNumber;
			setURL(getRequest, url);
			
			return httpClient.execute(getRequest,httpContext);
		}
	}
}
