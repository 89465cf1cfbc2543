/*
 * Tracks shipments for one carrier by scraping an HTML tracking page. track starts an inner async
 * task, and its performRequest issues a GET with the tracking number in the query.
 * getVelocityContext then parses the page with Jsoup and fills the VelocityContext with delivery,
 * signature and branch fields. It also fetches each branch's own page to add a phone number and
 * collects the numbered movement rows as operations. isActive reads back the signature field that
 * getVelocityContext wrote; the other overrides return fixed metadata.
 */
package com.jalrivia.android.parceltracker.company;

import android.content.res.Resources;
import android.util.Log;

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

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HttpContext;
import org.apache.velocity.VelocityContext;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class MNGKargo extends AbstractShippingCompany {

    /**
     * Keeps its own HttpClient field because the three-argument super constructor used here takes
     * no client; performRequest executes through this field.
     */
    class MNGKargoAsyncTask extends TrackingAsyncTask {
        private HttpClient httpClient;

        MNGKargoAsyncTask(ShippingCompany shippingCompany, String trackingNumber, HttpClient httpClient,
                ProgressDisplay progressDisplay) {
            super(shippingCompany, trackingNumber, progressDisplay);
            this.httpClient = httpClient;
        }

        @Override
        protected Boolean isActive(VelocityContext velocityContext) {
            // a shipment with a recipient signature is no longer active
            String signatureName = (String) velocityContext.get("signatureName");
            // StringUtils.isEmpty is true for both null and "", so a page without the signature
            // element (text "") falls back to the inherited rule.
            if (StringUtils.isEmpty(signatureName)) {
                return super.isActive(velocityContext);
            }

            return false;
        }

        @Override
        protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
            VelocityContext velocityContext = super.getVelocityContext(responseFromServer);
            Document document = Jsoup.parse(responseFromServer);

            // A missing class gives an empty Elements whose text() is "", so absent fields become
            // empty strings rather than errors.
            String teslimTarihi = document.select(".tkp-teslim-tarih").text();
            String teslimSaati = document.select(".tkp-teslim-saat").text();
            Elements teslimAlan = document.select(".tkp-teslim-alan");
            Elements teslimBirimi = document.select(".tkp-teslim-birim > a");
            Elements faturaTarihi = document.select(".tkp-fatura-tarih");

            String teslimBirimiAdi = teslimBirimi.text();
            // attr on Elements returns the attribute of the first match that has it, or "" when
            // none does; that link goes to setBranchInfo.
            String teslimBirimiLink = teslimBirimi.attr("href");

            //set tel bilgisi
            velocityContext = setBranchInfo(velocityContext, "arrivalBranchTel", "arrivalBranchLink",
                    teslimBirimiLink);

            velocityContext.put("arrivalBranch", teslimBirimiAdi);
            // Date and time are joined with a space even when both are empty, so a page with
            // neither gives " " instead of "".
            velocityContext.put("deliveryDate", teslimTarihi + " " + teslimSaati);
            velocityContext.put("signatureName", teslimAlan.text());
            velocityContext.put("shipmentDate", faturaTarihi.text());

            Elements cikisBirimi = document.select(".tkp-fatura-birim > a");

            String cikisBirimiAdi = cikisBirimi.text();
            String cikisBirimiLink = cikisBirimi.attr("href");

            // The departing side gets the same lookup, so one parse can trigger two extra network
            // fetches.
            velocityContext = setBranchInfo(velocityContext, "departingBranchTel", "departingBranchLink", cikisBirimiLink);
            velocityContext.put("departingBranch", cikisBirimiAdi);


            // Besides returning the operations, this call also writes the status key.
            List<ShipmentOperation> shipmentOperationList = getShipmentOperations(document, velocityContext);
            velocityContext.put("operations", shipmentOperationList);

            return velocityContext;
        }

        /**
         * Walks numbered CSS classes with suffixes 1, 2, 3 and so on until the date class for the
         * next index is missing. For example, with date classes ending in 1 and 2 only, i goes 1,
         * 2 and stops at 3 with two operations. Status is the .tkp-genel-sonhareketkurye text from
         * the highest index that has one, because later indices overwrite it and indices without
         * that class keep the previous value.
         */
        private List<ShipmentOperation> getShipmentOperations(Document document, VelocityContext velocityContext) {
            boolean moreOperations = true;
            int i = 1;
            String sonHareketText = "";
            List<ShipmentOperation> shipmentOperationList = new ArrayList<ShipmentOperation>(5);
            while (moreOperations) {
                try {
                    Elements sonHareketTarihi = document.select(".tkp-genel-sonharekettarihi" + i);
                    // A zero-size result is the normal exit; the break happens before i is
                    // incremented.
                    if (sonHareketTarihi.size() == 0) {
                        moreOperations = false;
                        break;
                    }
                    Elements sonHareketSaati = document.select(".tkp-genel-sonhareketsaati" + i);
                    Elements sonHareketTuru = document.select(".tkp-genel-sonhareketturu" + i);
                    Elements sonHareket = document.select(".tkp-genel-sonhareketkurye" + i);

                    if (sonHareket.size() > 0) {
                        sonHareketText = sonHareket.text();
                    }

                    ShipmentOperation shipmentOperation = new ShipmentOperation(sonHareketTarihi.text() + " " + sonHareketSaati.text(), sonHareketTuru.text(), "");
                    shipmentOperationList.add(shipmentOperation);
                    i++;
                } catch (Exception e) {
                    moreOperations = false;
                }
            }
            // Written even when no rows were found, in which case status is "".
            velocityContext.put("status", sonHareketText);

            return shipmentOperationList;
        }

        /**
         * Turns an href of the form javascript:openWindow('U') into U by removing the prefix and
         * the closing "')". It then fetches U with Jsoup and reads the phone class. On IOException
         * or IllegalArgumentException neither key is written, and the error is sent to analytics
         * and the log. The same context object is returned in every case.
         */
        private VelocityContext setBranchInfo(VelocityContext velocityContext, String branchTel, String branchLink, String subeLink) {
            try {
                subeLink = subeLink.replace("javascript:openWindow(\'", "");
                subeLink = subeLink.replace("')", "");
                String subeTel = Jsoup.connect(subeLink).get().select(".tkp-genel-subetelefon").text();

                velocityContext.put(branchLink, subeLink);
                velocityContext.put(branchTel, subeTel);
            } catch (IOException | IllegalArgumentException e) {
                this.progressDisplay.sendExceptionToAnalytics(e, true);
                Log.w("deniz.kargotakibi", "Can not get tel:" + subeLink, e);
            }
            return velocityContext;
        }

        @Override
        protected HttpResponse performRequest() throws URISyntaxException, IOException {
            HttpGet request = getGetRequest();
            request.setHeader("Content-Type", "text/html; charset=utf-8");
            // setURI sets the target after getGetRequest; the tracking number is appended to the
            // query exactly as given.
            request.setURI(new URI("http://service.mngkargo.com.tr/iactive/popup/kargotakip.asp?k=" + this.trackingNumber));
            HttpResponse response = httpClient.execute(request);
            return response;
        }
    }

    @Override
    public HttpResponse track(String trackingNumber, String captcha, HttpClient httpClient, HttpContext httpContext,
            ProgressDisplay progressDisplay) throws TrackingException {
        MNGKargoAsyncTask asyncTask = new MNGKargoAsyncTask(this, trackingNumber, httpClient, progressDisplay);
        asyncTask.execute("http://service.mngkargo.com.tr/iactive/popup/kargotakip.asp?k=");

        // Always returns null; results come only from the task started above.
        return null;
    }


    @Override
    public String getHeaderImageName() {
        return "mng_kargo_large.png";
    }

    @Override
    public int getCompanyLogo(Resources resource) {
        return R.drawable.mngkargo;
    }

    @Override
    public String getMoreInfoLink(String trackingNumber) {
        return "http://service.mngkargo.com.tr/iactive/popup/kargotakip.asp?k=" + trackingNumber;
    }

    @Override
    public int getId() {
        return 3;
    }

    @Override
    public String getCSSFileName() {
        return "mng.css";
    }

    @Override
    public String getCompanyName(Resources resources) {
        return resources.getString(R.string.mngKargo);
    }

    @Override
    public String getHelpText(Resources resources) {
        return resources.getString(R.string.kargo_numbarasi_formati_mng);
    }

    @Override
    public TRACKING_NUMBER_MATCH isMatch(String trackingNumber) {
        // String.matches requires the whole input to match. AB123456 (two letters and six digits)
        // or 123456789012 (twelve digits) give EXACT_MATCH; eleven or thirteen digits give
        // DOES_NOT_MATCH.
        String regEx = "([a-zA-Z]{2}\\d{6}$)|(\\d{12})";
        return trackingNumber.matches(regEx) ?
                TRACKING_NUMBER_MATCH.EXACT_MATCH : TRACKING_NUMBER_MATCH.DOES_NOT_MATCH;
    }

    @Override
    public String getHtmlResponseEncoding() {
        // ISO-8859-9 is the Latin-5 charset that covers Turkish letters.
        return "ISO-8859-9";
    }

}
