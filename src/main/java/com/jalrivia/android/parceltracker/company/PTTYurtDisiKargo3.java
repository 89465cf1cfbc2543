/*
 * Tracks a shipment through a captcha-protected HTML form in three steps. track starts a
 * background task that loads the form page and then a captcha image. Back on the UI thread, if the
 * ProgressDisplay is a Context and the image decoded, a dialog asks for the code: OK starts a
 * PTTKargoAsyncTask with it, and cancelling stops the progress. Otherwise tracking is handed to a
 * new PTTYurtDisiKargo2 with no captcha. PTTKargoAsyncTask posts the number and code and parses
 * three or four result blocks into the Velocity context, using the same HttpClient and HttpContext
 * as the captcha fetch.
 */
package com.jalrivia.android.parceltracker.company;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.jalrivia.android.packagetracker.R;
import com.jalrivia.android.parceltracker.AbstractShippingCompany;
import com.jalrivia.android.parceltracker.ProgressDisplay;
import com.jalrivia.android.parceltracker.ShippingCompany;
import com.jalrivia.android.parceltracker.TrackingAsyncTask;
import com.jalrivia.android.parceltracker.TrackingException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.velocity.VelocityContext;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PTTYurtDisiKargo3 extends AbstractShippingCompany {
	/**
	 * Set only in the dialog's OK handler; it stays null when the fallback path runs.
	 */
	protected PTTKargoAsyncTask pttKargoAsyncTask;
	
	public PTTYurtDisiKargo3() {
		// Same three number formats as PTTYurtDisiKargo2, so any number this class accepts can be
		// passed on to the fallback.
		tnPattern = "[a-zA-Z]{2}\\d{9}[a-zA-Z]{2}|\\d{13}|[a-zA-Z]{2}\\d{11}";
		cssFileName = "ptt.css";
		id = 6;
		companyNameResourceId = R.string.pttKargo;
		htmlResponseEncoding = "ISO-8859-9";
		companyLogoResourceId = R.drawable.pttkargo;
	}

	@Override
	public HttpResponse track(final String trackingNumber, final String captcha, final HttpClient httpClient, final HttpContext httpContext, final ProgressDisplay progressDisplay)
			throws TrackingException {
		// Started here so the progress covers the captcha fetch; the cancel listener is the only
		// place in this class that stops it.
		progressDisplay.startProgress();
		// Loads the captcha image; falls back to PTTYurtDisiKargo2 when it cannot be shown
		AsyncTask<Object, Object, Bitmap> captchaTask = new AsyncTask<Object, Object, Bitmap>() {
			
			// Returns null for any status other than 200; otherwise it decodes the body with the
			// company's encoding.
			public String getRequestBodyAsString(HttpResponse response) throws IOException {
				String responseFromServer = null;
				if(response.getStatusLine().getStatusCode() == 200) {
					HttpEntity entity = response.getEntity();
					responseFromServer = EntityUtils.toString(entity, getHtmlResponseEncoding());
				}
				return responseFromServer;
			}

			@Override
			protected Bitmap doInBackground(Object... params) {
				HttpGet request = TrackingAsyncTask.getGetRequest();
				Bitmap bm = null;
				try {
					// The form page is fetched before the image, with the same client and context
					// the image request and the later form post use.
					TrackingAsyncTask.setURL(request, "http://gonderitakip.ptt.gov.tr");
					HttpResponse response = httpClient.execute(request, httpContext);
					String homepage = getRequestBodyAsString(response);
					
					Document document = Jsoup.parse(homepage);
					Elements captchaElements = document.select("form img");
					
				    HttpGet get = new HttpGet();
				    TrackingAsyncTask.setHeaderParametersStatic(get);
				    // The image address is fixed rather than read from the page, and asks for a
				    // 100 by 40 image with 5 characters.
				    get.setURI(new URI("http://gonderitakip.ptt.gov.tr/CaptchaSecurityImages.php?width=100&height=40&characters=5"));
				    HttpResponse httpResponse = httpClient.execute(get, httpContext);
				    byte[] imageBytes = EntityUtils.toByteArray(httpResponse.getEntity());
				    // decodeByteArray returns null when the bytes are not a decodable image, which
				    // sends onPostExecute down the fallback path.
				    bm = BitmapFactory.decodeByteArray(imageBytes , 0, imageBytes.length);
				} catch (Exception e) { e.printStackTrace();}
				return bm;
			}
			
			@Override
			protected void onPostExecute(Bitmap result) {
				// A dialog needs a Context, so the ProgressDisplay is used as one only when it is
				// one and an image was decoded.
				if(progressDisplay instanceof Context && result != null) {
					final Context context = (Context)progressDisplay;
					final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
				    dialogBuilder.setCancelable(true);			    
				    LayoutInflater inflater = LayoutInflater.from(context);
				    final View dialogLayout = inflater.inflate(R.layout.captcha, null);
				    final EditText captchaText = (EditText)dialogLayout.findViewById(R.id.captchaText);
				    final ImageView captchaImg = (ImageView)dialogLayout.findViewById(R.id.captchaView);
				    captchaImg.setImageBitmap(result);				    
					dialogBuilder.setView(dialogLayout);
				    dialogBuilder.setTitle(context.getString(R.string.please_enter_captcha));
				    dialogBuilder.setPositiveButton(context.getString(R.string.Ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The text is taken as typed, even when it is empty, and becomes the
							// security_code form field.
							String captcha = captchaText.getText().toString();
							pttKargoAsyncTask = new PTTKargoAsyncTask(PTTYurtDisiKargo3.this, trackingNumber, captcha, httpClient, httpContext, progressDisplay);
							pttKargoAsyncTask.execute();
						}
					});
				    dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling ends the progress with a null argument and starts no
							// tracking.
							progressDisplay.stopProgress(null);
						}
					});
				    dialogBuilder.show();
				} else {
					// The fallback reuses the same client, context and progress display; its track
					// starts its own task and returns null.
					new PTTYurtDisiKargo2().track(trackingNumber, null, httpClient, httpContext, progressDisplay);
				}
			}
			
		};
		// track returns before the captcha is loaded; everything after this happens in the task
		// and the dialog callbacks.
		captchaTask.execute();
		return null;
	}

	class PTTKargoAsyncTask extends TrackingAsyncTask {
		
		/**
		 * The code typed in the dialog, sent once in performRequest.
		 */
		private final String captcha;

		PTTKargoAsyncTask(ShippingCompany shippingCompany, String trackingNumber, String captcha, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) {
			super(shippingCompany, trackingNumber, progressDisplay, httpClient, httpContext);
			this.captcha = captcha;
		}

		@Override
		protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
			VelocityContext velocityContext = super.getVelocityContext(responseFromServer);
			Document document = Jsoup.parse(responseFromServer);
			Elements divList = document.select(".yjsgsitew");
			
			// Fewer than three .yjsgsitew blocks is treated as an unknown number and ends tracking
			// with a TrackingException.
			if(divList.size() < 3)  {
				throw new TrackingException("Invalid tracking number:" + trackingNumber);
			}
			
			Element kabul = divList.get(0);
			Element sonDurumVeTeslim = divList.get(1);
			Element hareketler = null;
			// With exactly four blocks, the third holds a table whose last row's text becomes
			// paymentType, and the fourth holds the events. With three blocks, or with five or
			// more, the third block holds the events.
			if(divList.size() == 4) {
				hareketler = divList.get(3);
				Element weightAndConfimation = divList.get(2);
				Elements elements = weightAndConfimation.select("table tbody tr");
				Element confirmedSum = elements.last();
				String payment = cleanText(confirmedSum.text());
				velocityContext.put("paymentType", payment);
			} else {
				hareketler = divList.get(2);
			}
			// Both blocks' .yjtb_gray cells are read by position in setKabulInfo and
			// setTeslimInfo, so any change in the page layout shifts every field.
			Elements kabulValues = kabul.select(".yjtb_gray");
			Elements teslimValues = sonDurumVeTeslim.select(".yjtb_gray");
			
			setKabulInfo(velocityContext, kabulValues);
			setTeslimInfo(velocityContext, teslimValues);
			
			Elements rows = hareketler.select("tbody tr");
			addToVelocityContext(rows, -100, 1, 2, 4, -1, 7, 6);
			
			return velocityContext;
		}

		/**
		 * Positions 4 and 2 of the second block's cells supply the signature name and the delivery
		 * date.
		 */
		private void setTeslimInfo(VelocityContext velocityContext, Elements teslimValues) {
			setSignatureName(velocityContext, teslimValues, 4);
			setDeliveryDate(velocityContext, teslimValues, 2);
		}

		/**
		 * The odd positions 1 to 11 are joined into deliveryType through appendValue, starting
		 * from an empty string. The even positions 2 to 12 supply the sender, receiver, shipment
		 * date and departing branch.
		 */
		private void setKabulInfo(VelocityContext velocityContext, Elements kabulValues) {
			String deliveryType = "";
			deliveryType = appendValue(deliveryType, kabulValues, 1);
			deliveryType = appendValue(deliveryType, kabulValues, 3);
			deliveryType = appendValue(deliveryType, kabulValues, 5);
			deliveryType = appendValue(deliveryType, kabulValues, 7);
			deliveryType = appendValue(deliveryType, kabulValues, 9);
			deliveryType = appendValue(deliveryType, kabulValues, 11);
			velocityContext.put("deliveryType", deliveryType);
			
			setSenderName(velocityContext, kabulValues, 2);
			setSenderAddress(velocityContext, kabulValues, 4);
			
			setReceiverName(velocityContext, kabulValues, 6);
			setReceiverAddress(velocityContext, kabulValues, 8);
			
			setShipmentDate(velocityContext, kabulValues, 10);
			setDepartingBranch(velocityContext, kabulValues, 12);			
		}

		@Override
		protected HttpResponse performRequest() throws URISyntaxException, IOException {
			HttpPost request = getPostRequest();
			// Posts to the same page that was fetched before the captcha image, with the code
			// typed for that image.
			setFormFields(request, "barkod", trackingNumber, "security_code", captcha, "Submit", "Sorgula");
		    setURL(request, "http://gonderitakip.ptt.gov.tr");
		    return httpClient.execute(request, httpContext);			
		}

	}
	@Override
	public boolean isBackgroundRefreshSupported() {
		return false;
	}
}
