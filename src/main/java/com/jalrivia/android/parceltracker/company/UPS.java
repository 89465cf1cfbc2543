/*
 * Tracks UPS shipments by scraping the ups.com.tr waybill query page. performRequest GETs the page
 * for the tracking number, and getVelocityContext chooses a branch depending on whether the
 * not-delivered panel exists. In that case the panel labels and the operations table on the same
 * page fill the context. Otherwise the delivered labels are read, and the page's __VIEWSTATE and
 * __EVENTVALIDATION are posted back to the same URL to fetch the operations table, which means a
 * second request on the same client and context. Both branches share addOperationDetailsFromTable
 * to fill the operations list and the branch and date values.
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
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.velocity.VelocityContext;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class UPS extends AbstractShippingCompany {
	
	@Override
	public ShippingCompany.TRACKING_NUMBER_MATCH isMatch(String trackingNumber){
		// The whole string must be "1Z" or "1z" followed by 16 word characters, 18 in all;
		// "1Z999AA10123456784" matches, while a 17-character number does not.
		return trackingNumber.matches("1[zZ]\\w{16}") ? ShippingCompany.TRACKING_NUMBER_MATCH.EXACT_MATCH : ShippingCompany.TRACKING_NUMBER_MATCH.DOES_NOT_MATCH;
	}
	
	@Override
	public int getCompanyLogo(Resources resource){
		return R.drawable.upskargo;
	}
	
	@Override
	public String getCompanyName(Resources resources){
		return resources.getString(R.string.ups);
	}
	
	@Override
	public String getHtmlResponseEncoding(){
		return "UTF-8";
	}
	
	@Override
	public String getHeaderImageName(){
		return "aras_kargo_large.png";
	}
	
	@Override
	public String getCSSFileName(){
		return "ups.css";
	}
	
	@Override
	public int getId(){
		// UPSYurtDisi uses the same matching rule but returns 11, so the two are told apart by id.
		return 7;
	}
	
	@Override
	public String getHelpText(Resources resources){
		return resources.getString(R.string.kargo_numbarasi_formati_ups);
	}
	
	/**
	 * Holds its own client and context fields because it calls the three-argument base
	 * constructor, which is not given them.
	 */
	class UPSAsyncTask extends TrackingAsyncTask {
		
		private HttpClient httpClient;
		private final HttpContext httpContext;
		
		UPSAsyncTask(ShippingCompany shippingCompany, String trackingNumber,HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) {
			super(shippingCompany, trackingNumber, progressDisplay);
			this.httpClient=httpClient;
			this.httpContext=httpContext;
		}

		@Override
		protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
			VelocityContext velocityContext=super.getVelocityContext(responseFromServer);
			Document document=Jsoup.parse(responseFromServer);
			// this panel is only present for shipments not yet delivered
			Elements teslimEdilmedi = document.select("#ctl00_MainContent_PanelSorguSonucTeslimEdilmedi");
			// The panel's presence picks the not-delivered branch; when it is absent, the
			// delivered-page labels are used.
			if (teslimEdilmedi.size() > 0) {
				Elements selectPaketAdeti = teslimEdilmedi.select("#ctl00_MainContent_LabelTeslimEdilmediPaketAdedi");
				String paketAdeti = selectPaketAdeti.text();
				velocityContext.put("deliveryType", "Paket Adedi:" + paketAdeti);
				Elements selectReceiverName = teslimEdilmedi.select("#ctl00_MainContent_LabelTeslimEdilmediAliciAd");
				Elements selectReceiverYetkili = teslimEdilmedi.select("#ctl00_MainContent_LabelTeslimEdilmediAliciYetkili");
				String receiverName = selectReceiverName.text().trim();
				String yetkili = selectReceiverYetkili.text().trim();
				// Combines the two labels: if only the second is set it is used; if they differ
				// and both are set, "A" and "B" become "A/B"; if they are equal, "A" stays.
				if (receiverName.length() == 0) {
					receiverName = yetkili;
				}
				else {
					if (!receiverName.equals(yetkili) && yetkili.length() > 0) {
						receiverName += "/" + yetkili;
					}					
				}
				velocityContext.put("receiverName", receiverName);
				Elements receiverIlElement = teslimEdilmedi.select("#ctl00_MainContent_LabelTeslimEdilmediAliciIl");
				Elements receiverIlceElement = teslimEdilmedi.select("#ctl00_MainContent_LabelTeslimEdilmediAliciIlce");
				// Built as ilce/il, but addOperationDetailsFromTable overwrites arrivalBranch when
				// the table has at least two rows.
				String receiverBranch = receiverIlceElement.text() + "/" + receiverIlElement.text();
				velocityContext.put("arrivalBranch", receiverBranch);
				velocityContext.put("receiverAddress", teslimEdilmedi.select("#ctl00_MainContent_LabelTeslimEdilmediAliciAdres").text());
				
				// "tr tr" selects the rows of the table nested inside the data list's rows; row 0
				// is skipped as the header.
				Elements dataListSonIslem = document.select("#ctl00_MainContent_DataListSonIslem tr tr");
				addOperationDetailsFromTable(velocityContext, dataListSonIslem, false);
			}
			else {
				// This branch makes a second HTTP request and can throw TrackingException for an
				// unknown number.
				velocityContext=getVelocityContextForDeliveredPackages(velocityContext, document);
			}
			return velocityContext;
		}

		private VelocityContext getVelocityContextForDeliveredPackages(VelocityContext velocityContext, Document document) throws URISyntaxException, IOException{			
			String status=document.select("#ctl00_MainContent_Label3").text();
			String deliveryDate=document.select("#ctl00_MainContent_LabelTeslimTarihi").text();
			String signatureName=document.select("#ctl00_MainContent_LabelTeslimAlan").text();
			String yakinlikDerecesi=document.select("#ctl00_MainContent_LabelTeslimAlanYakinlilik").text();
			String receiverName = document.select("#ctl00_MainContent_LabelAliciAd").text();	
			
			// When the Ad label is empty, the Yetkili label is used instead.
			if (receiverName == null || receiverName.length()==0) {
				receiverName = document.select("#ctl00_MainContent_LabelAliciYetkili").text();
			}
			
			String receiverIl = document.select("#ctl00_MainContent_LabelAliciIl").text();
			String receiverIlce = document.select("#ctl00_MainContent_LabelAliciIlce").text();
			String receiverAddress = document.select("#ctl00_MainContent_LabelAliciAdres").text();			
				
			// The number is treated as invalid only when all six fields are empty; the address and
			// the Yakinlilik label are not checked.
			if (status.length()==0 && deliveryDate.length()==0 && signatureName.length()==0 && receiverName.length()==0 && receiverIl.length()==0 && receiverIlce.length()==0) {
				throw new TrackingException("Invalid tracking number for ups:"+trackingNumber);
			}
			
			velocityContext.put("status", status);
			velocityContext.put("deliveryDate", deliveryDate);
			// Gives "name(relation)"; when both labels are empty, the stored value is "()".
			velocityContext.put("signatureName", signatureName+"("+yakinlikDerecesi+")");			
			velocityContext.put("receiverName", receiverName);
			velocityContext.put("receiverAddress", receiverAddress+"("+receiverIlce+"/"+receiverIl+")");
			
			// val() reads the hidden inputs' value attributes, which the postback below must send
			// back for the server to accept it.
			String viewState=document.select("#__VIEWSTATE").val();
			String eventValidation=document.select("#__EVENTVALIDATION").val();
			
			addOperationDetailsToVelocityContext(velocityContext, viewState, eventValidation);
			return velocityContext;
		}

		private void addOperationDetailsToVelocityContext(VelocityContext velocityContext, final String viewState, final String eventValidation) throws URISyntaxException, IOException {
			HttpPost request = getPostRequest(viewState, eventValidation);
			// Posts back to the same page that performRequest fetched, using the form built by
			// getPostRequest(viewState, eventValidation).
			request.setURI(new URI("http://ups.com.tr/WaybillSorgu.aspx?Waybill=" + trackingNumber));
			HttpResponse httpResponse=httpClient.execute(request, httpContext);
			String requestBodyAsString=getRequestBodyAsString(httpResponse);             
			
			Document document = Jsoup.parse(requestBodyAsString);
			Elements dataListSonIslem = document.select("#ctl00_MainContent_DataListSonIslem tr tr");
			addOperationDetailsFromTable(velocityContext, dataListSonIslem, true);
		}

		@SuppressWarnings({ "unchecked" })
		private void addOperationDetailsFromTable(VelocityContext velocityContext, Elements dataListSonIslem, boolean isAlreadyDelivered) {
			try {
				int dataListSize=dataListSonIslem.size();
						
				List<ShipmentOperation> shipmentOperationList=new ArrayList<ShipmentOperation>(dataListSize);
				// first row is the table header
				for(int i = 1; i < dataListSize; i++){
					Elements tds = dataListSonIslem.get(i).select("td");
				
					String dateTimeString= tds.get(0).text();
					String operationDetailsText=tds.get(1).text();
					String locationText=tds.get(2).text();
					
					if(i==1){
						velocityContext.put("arrivalBranch", locationText);
						
						// For delivered packages, the status already taken from Label3 is kept.
						if (!isAlreadyDelivered) {
							velocityContext.put("status", operationDetailsText);
						}
					}
					
					if(i==dataListSize-1){
						velocityContext.put("departingBranch", locationText);
						velocityContext.put("shipmentDate", dateTimeString);
					}
					
					ShipmentOperation shipmentOperation = new ShipmentOperation(dateTimeString, operationDetailsText, locationText);
					shipmentOperationList.add(shipmentOperation);
				}
				
				velocityContext.put("operations", shipmentOperationList);
			}
			catch (Exception e) {
				throw new TrackingException("Can not track:"+trackingNumber, e);
			}
		}
		
		@Override
		protected HttpResponse performRequest() throws URISyntaxException, IOException{
			HttpGet get = getGetRequest();
			// The tracking number is appended to the query unencoded; getMoreInfoLink builds the
			// same URL.
			get.setURI(new URI("http://ups.com.tr/WaybillSorgu.aspx?Waybill=" + trackingNumber));
			return httpClient.execute(get, httpContext);
		}		
		
		public HttpPost getPostRequest(final String viewState, final String eventValidation) throws UnsupportedEncodingException{
			HttpPost methodPost=super.getPostRequest();
			methodPost.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Marks the request as an ASP.NET AJAX partial postback; the reply is only searched
			// for the operations table, so a partial page is enough.
			methodPost.setHeader("X-MicrosoftAjax", "Delta=true");
			methodPost.setHeader("Origin", "http://ups.com.tr");
			methodPost.setHeader("Referer", "http://ups.com.tr/WaybillSorgu.aspx?Waybill=" + trackingNumber);
			List<NameValuePair> formFields=new ArrayList<NameValuePair>(6);
			
			// Together with __EVENTTARGET, this mimics clicking the LinkButtonSonIslemGoster
			// control inside UpdatePanelSonIslem.
			formFields.add(new BasicNameValuePair("ctl00$MainContent$ScriptManager1", "ctl00$MainContent$UpdatePanelSonIslem|ctl00$MainContent$LinkButtonSonIslemGoster"));
			formFields.add(new BasicNameValuePair("__EVENTTARGET", "ctl00$MainContent$LinkButtonSonIslemGoster"));
			formFields.add(new BasicNameValuePair("__EVENTARGUMENT", ""));
			formFields.add(new BasicNameValuePair("__VIEWSTATE", viewState));
			formFields.add(new BasicNameValuePair("__EVENTVALIDATION", eventValidation));
			formFields.add(new BasicNameValuePair("loc", "tr_TR"));
			formFields.add(new BasicNameValuePair("results", "25"));
			formFields.add(new BasicNameValuePair("view", "both"));
			UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(formFields);
			methodPost.setEntity(urlEncodedFormEntity);
			return methodPost;
		}
					
	}
	
	@Override
	public String getMoreInfoLink(String trackingNumber){
		return ("http://ups.com.tr/WaybillSorgu.aspx?Waybill=" + trackingNumber);
	}
	
	@Override
	public HttpResponse track(final String trackingNumber, final String captcha, final HttpClient httpClient, final HttpContext httpContext, final ProgressDisplay progressDisplay)
			throws TrackingException {	
		
		UPSAsyncTask upsAsyncTask=new UPSAsyncTask(this, trackingNumber, httpClient, httpContext, progressDisplay);
		// The string passed here is not what performRequest uses; it builds its own URL from
		// trackingNumber.
		upsAsyncTask.execute("http://ups.com.tr/WaybillSorgu.aspx?Waybill=");
		return null;		
	}

}
