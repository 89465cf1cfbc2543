/*
 * Tracks Thailand Post parcels by running a background task that sends a SOAP GetItemsXML request
 * and turns the returned item list into shipment operations. The constructor fills the base-class
 * fields used for matching, styling and display. track creates and launches the task; the task's
 * performRequest sends the request, and getVelocityContext parses the reply. Items are walked from
 * last to first, so the last listed item supplies the current status and operations are added in
 * the reverse of the response order.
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

public class ThailandPost extends AbstractShippingCompany {

	/**
	 * Holds the task started by the most recent track call; each call replaces it.
	 */
	protected ThailandPostAsynchTask	thailandPostAsynchTask;

	public ThailandPost()
	{
		// Two letters, nine digits, then the literal "TW"; for example "AB123456789TW" fits this
		// pattern.
		this.tnPattern="[a-zA-Z]{2}\\d{9}TW";
		this.cssFileName="thailand.css";
		this.id=60;
		this.companyNameResourceId=R.string.thailandPost;
		this.helpTextResourceId=R.string.kargo_numbarasi_formati_thailand_post;
		this.companyLogoResourceId=R.drawable.thailand_post;
		
	}
	
	@Override
	public HttpResponse track(final String trackingNumber, final String captcha, final HttpClient httpClient, final HttpContext httpContext, final ProgressDisplay progressDisplay)
			throws TrackingException {
		thailandPostAsynchTask=new ThailandPostAsynchTask(this, trackingNumber, httpClient, httpContext, progressDisplay);
		thailandPostAsynchTask.execute();
		// Returns null at once because the request and parsing happen inside the task.
		return null;		
	}
	
	class ThailandPostAsynchTask extends TrackingAsyncTask {
	
		ThailandPostAsynchTask(ShippingCompany shippingCompany, String trackingNumber,HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) {
			super(shippingCompany, trackingNumber, progressDisplay, httpClient, httpContext);
		}
		
		@Override
		protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
			
			VelocityContext velocityContext=super.getVelocityContext(responseFromServer);
			// The SOAP reply is parsed with Jsoup's HTML parser, which is enough to find the
			// result element by tag name.
			Document mainDocument=Jsoup.parse(responseFromServer);
			Elements elementsByTag = mainDocument.getElementsByTag("GetItemsXMLResult");
			
			// the SOAP result carries the item list as escaped XML text
			String itemsXmlResult=elementsByTag.text();
			
			// This second parse turns the unescaped item text into elements so the Item children
			// can be selected.
			Document xmlDoc=Jsoup.parse(itemsXmlResult);
			Elements itemElements = xmlDoc.getElementsByTag("Item");
			
			// Iterates backwards; with three items the order is 2, 1, 0.
			for (int i = itemElements.size()-1; i >=0 ; i--) {
				Element itemElem = itemElements.get(i);
				String dateTimeString = itemElem.getElementsByTag("DateTime").text();
				String location=itemElem.getElementsByTag("Location").text();
				String statusName=itemElem.getElementsByTag("StatusName").text();
				
				// True only on the first pass, which is the last Item in the response; with no
				// Items the loop never runs and no status is set.
				if(i==itemElements.size()-1){
					setStatus(statusName);
				}
				
				ShipmentOperation so=new ShipmentOperation(dateTimeString, statusName, location);
				// Operations are added in loop order, so the last listed Item is added first.
				addToVelocityContext(so);
			}
			
			return velocityContext;
		}
		
		@Override
		protected HttpResponse performRequest() throws URISyntaxException, IOException {
			HttpPost post=getPostRequest();
			setURL(post, "https://track.thailandpost.co.th/ttspsw/track.asmx?WSDL");
			post.setHeader("Content-Type", "text/xml;charset=utf-8");
			// Names the GetItemsXML operation, which matches the element in the body built below.
			post.setHeader("SOAPAction", "http://tempuri.org/GetItemsXML");
			post.setHeader("User-Agent", "ksoap2-android/2.6.0+");
			// escape the tracking number so it cannot alter the SOAP envelope
			String barcode = trackingNumber == null ? null : trackingNumber.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			// The escaped tracking number is placed inside Barcodes; a null tracking number is
			// concatenated as the text "null".
			String reqBody = "<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\" xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\"><v:Header><n0:PublicKeySoapHeader xmlns:n0=\"http://tempuri.org/\"><n0:PublicXmlKey>YOUR_PUBLIC_XML_KEY</n0:PublicXmlKey></n0:PublicKeySoapHeader></v:Header><v:Body><GetItemsXML xmlns=\"http://tempuri.org/\" id=\"o0\" c:root=\"1\"><user i:type=\"d:string\">YOUR_SERVICE_USER</user><password i:type=\"d:string\">YOUR_SERVICE_PASSWORD</password><lang i:type=\"d:string\">EN</lang><Barcodes i:type=\"d:string\">" + barcode + "</Barcodes></GetItemsXML></v:Body></v:Envelope>";
			post.setEntity(new StringEntity(reqBody));
			// Uses the client and context handed to the task by track.
			HttpResponse httpResponse=httpClient.execute(post, httpContext);
			return httpResponse;
		}
		
	}

}
