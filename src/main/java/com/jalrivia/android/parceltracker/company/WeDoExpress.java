/*
 * Describes a carrier whose upper-cased numbers match one of three patterns and tracks through an
 * inner async task that POSTs a form to a JSON endpoint. The JSONP callback name is built from a
 * fixed prefix and the current time. performRequest stores that time in the task, and
 * getVelocityContext needs the same value to strip the callback wrapper, so the request must come
 * first. The parsed trackInfo entries become operations, newest first. Departure and arrival
 * entries feed an elapsed-hours analytics event, and optional extInfo file names become product
 * images.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.velocity.VelocityContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class WeDoExpress extends AbstractShippingCompany
{

	@Override
	public ShippingCompany.TRACKING_NUMBER_MATCH isMatch(String trackingNumber)
	{
		// Three forms: WD, nine digits and CN ("WD123456789CN"); 300 followed by nine digits,
		// twelve digits in all ("300123456789"); or WD, one letter, eight word characters and CN.
		return trackingNumber.toUpperCase(Locale.ENGLISH).matches("(WD\\d{9}CN)|(300\\d{9})|(WD[A-Z]{1}\\w{8}CN)")
						? ShippingCompany.TRACKING_NUMBER_MATCH.EXACT_MATCH
						: ShippingCompany.TRACKING_NUMBER_MATCH.DOES_NOT_MATCH;
	}

	@Override
	public int getCompanyLogo(Resources resource)
	{
		return R.drawable.wedo;
	}

	@Override
	public String getCompanyName(Resources resources)
	{
		return resources.getString(R.string.wedo);
	}

	@Override
	public HttpResponse track(String trackingNumber, String recaptchaParameter, HttpClient httpClient, HttpContext httpContext, final ProgressDisplay progressDisplay)
					throws TrackingException
	{
		WeDoExpressAsyncTask weDoExpressAsyncTask = new WeDoExpressAsyncTask(this, trackingNumber.toUpperCase(Locale.ENGLISH), httpClient, httpContext, progressDisplay);
		weDoExpressAsyncTask.execute("http://www.wedoexpress.com/rest?carrier=wedo&tracknum=#{TN}");
		return null;
	}

	class WeDoExpressAsyncTask extends TrackingAsyncTask
	{
		/**
		 * Written by performRequest and read by getVelocityContext; the callback suffix must match
		 * in both, otherwise the substring offsets are wrong.
		 */
		private long currentTimeInMillis;
		private HttpClient httpClient;
		private final HttpContext httpContext;

		WeDoExpressAsyncTask(ShippingCompany shippingCompany, String trackingNumber, HttpClient httpclient, HttpContext httpContext, ProgressDisplay progressDisplay)
		{
			super(shippingCompany, trackingNumber, progressDisplay);
			this.httpClient = httpclient;
			this.httpContext = httpContext;
		}

		@Override
		protected VelocityContext getVelocityContext(String responseFromServer) throws Exception
		{
			VelocityContext velocityContext;

			// Response is not a JSON it is a JSONP. Start index for us -> (CALLBACK_FUNCTION_NAME + '_' + currentTimeInMillis).length()+1
			JSONObject jsonData;
			String finalLocation = null;
			String startLocation = null;
			String finalDate = null;
			String startDate = null;
			try
			{
				velocityContext = super.getVelocityContext(responseFromServer);

				// Skips the callback name and its opening parenthesis and drops the final
				// character; with the 27-character prefix and a 13-digit time, the JSON starts at
				// index 41.
				String jsonp = responseFromServer.substring(("jQuery18308716879300773144_" + currentTimeInMillis).length() + 1, responseFromServer
								.length()-1);
				JSONObject jsonObject = new JSONObject(jsonp);
				jsonData = jsonObject.getJSONObject("data");
				JSONArray trackInfoArray = jsonData.getJSONArray("trackInfo");

				List<ShipmentOperation> shipmentOperationList = new ArrayList<ShipmentOperation>(trackInfoArray.length());

				for (int i = trackInfoArray.length() - 1; i >= 0; i--)
				{
					// In order to have the most recent notifications on top, we are traversing the list backwards
					JSONObject jsonObjectForOperation = (JSONObject) trackInfoArray.get(i);
					String date = jsonObjectForOperation.getString("trackTime");
					String location = jsonObjectForOperation.getString("postion");
					String operation = jsonObjectForOperation.getString("event");

					// Start and final locations are only taken from arrival and departure movements
					if (operation.startsWith("Arrival"))
					{
						// Because the loop runs downwards and later assignments win, each location
						// and date pair ends up holding the matching entry with the lowest array
						// index.
						finalLocation = location;
						finalDate = date;
					}
					if (operation.startsWith("Departure"))
					{
						startLocation = location;
						startDate = date;
					}

					ShipmentOperation shipmentOperation = new ShipmentOperation(date, operation, location);
					shipmentOperationList.add(shipmentOperation);
					// The highest index is visited first, so its event becomes the status.
					if (i == trackInfoArray.length() - 1)
					{
						// Put the newest status over here
						velocityContext.put("status", operation);
					}
				}
				// hideDetails is set only when the whole parse succeeds.
				velocityContext.put("hideDetails", true);
				velocityContext.put("operations", shipmentOperationList);
			} catch (Exception e)
			{
				// Any failure here, including a body too short for the substring or JSON missing a
				// key, is wrapped as a TrackingException.
				throw new TrackingException("Can not track:" + trackingNumber, e);
			}
			// Analytics runs only when both a departure and an arrival were seen, so both dates
			// are then non-null.
			if (startLocation != null && finalLocation!= null)
			{
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date dateEnd = sdf.parse(finalDate);
					Date dateStart = sdf.parse(startDate);

					long milliseconds = dateEnd.getTime() - dateStart.getTime();
					// Integer division truncates, so 5,400,000 ms gives 1 hour; an arrival dated
					// before the departure gives a negative count.
					long hours = milliseconds / (1000*60*60);
					progressDisplay.sendEventToAnalytics("ShipmentTime", startLocation, finalLocation, hours);
				} catch (Exception e) {
					// Analytics failures are ignored
				}
			}

			// Read the image:
			try
			{
				// If extInfo or either file key is missing, the exception is swallowed and no
				// productImages entry is put, so the list holds both names or is absent.
				JSONObject extInfo = jsonData.getJSONObject("extInfo");
				String fileCz = extInfo.getString("file_cz");
				String fileFh = extInfo.getString("file_fh");
				List<String> productImages = new ArrayList<String>(2);
				productImages.add(fileCz);
				productImages.add(fileFh);
				velocityContext.put("productImages", productImages);
			} catch (Exception e)
			{
			}

			return velocityContext;
		}

		@Override
		protected HttpResponse performRequest() throws URISyntaxException, IOException
		{
			// This link is used only as the Referer header; the request URI is replaced further
			// down.
			String mainURL = WeDoExpress.this.getMoreInfoLink(trackingNumber);
			HttpPost request = getPostRequest();

			currentTimeInMillis = System.currentTimeMillis();

			request.setHeader("Accept", "text/javascript, application/javascript, application/ecmascript, application/x-ecmascript, */*; q=0.01");
			request.setHeader("Accept-Language", "en-US,en;q=0.8,tr;q=0.6");
			request.setHeader("Cache-Control", "no-cache");
			request.setHeader("Pragma", "no-cache");
			request.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			request.setHeader("Origin", "http://www.wedoexpress.com");
			request.setHeader("X-Requested-With", "XMLHttpRequest");
			request.setHeader("Referer", mainURL);

			List<NameValuePair> formParams = new ArrayList<NameValuePair>(6);

			// The carrier value is non-ASCII text, which is one reason the form entity is encoded
			// as UTF-8.
			formParams.add(new BasicNameValuePair("carrier", "运德物流"));
			formParams.add(new BasicNameValuePair("tracknum", trackingNumber));
			formParams.add(new BasicNameValuePair("tracklan", "1"));

			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formParams, "UTF-8");
			request.setEntity(entity);

			// The callback suffix is the time stored above, which getVelocityContext uses to find
			// where the JSON starts.
			String urlWithJSONP = "http://www.wedoexpress.com/json.php?mod=trackInquiry&act=trackInfo&callback=jQuery18308716879300773144_" + currentTimeInMillis;
			request.setURI(new URI(urlWithJSONP));

			HttpResponse response = httpClient.execute(request);
			return response;
		}
	}

	@Override
	public String getHtmlResponseEncoding()
	{
		return "UTF-8";
	}

	@Override
	public String getHeaderImageName()
	{
		return "aras_kargo_large.png";
	}

	@Override
	public String getCSSFileName()
	{
		return "wedo.css";
	}

	@Override
	public String getMoreInfoLink(String trackingNumber)
	{
		return "http://www.wedoexpress.com/rest?carrier=wedo&tracknum=#{TN}".replace("#{TN}", trackingNumber);
	}

	@Override
	public int getId()
	{
		return 30;
	}

	@Override
	public String getHelpText(Resources resources)
	{
		return resources.getString(R.string.kargo_numbarasi_formati_wedo);
	}
}
