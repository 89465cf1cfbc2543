/*
 * Tracks Aras Kargo shipments, which need a captcha typed by the user before the tracking form can
 * be posted. track starts a background task that loads the tracking page, saves its hidden form
 * fields into a shared field and downloads the captcha image, then shows a dialog with that image.
 * Confirming the dialog starts ArasKargoAsynchTask, which posts the saved hidden fields with the
 * typed captcha to the same URL and scrapes sender, receiver, branches, dates, status and event
 * rows from the reply. The post depends on the captcha task having filled hiddenFormElements
 * first, and each new track call overwrites that field.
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
import java.util.Map;

import org.apache.commons.lang.StringUtils;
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
import org.jsoup.select.Elements;

public class ArasKargo3 extends AbstractShippingCompany {
    public ArasKargo3() {
        // Accepts 13 digits, two letters followed by 11 digits, or two word runs joined by a
        // hyphen, such as "AB12345678901" or "abc-123".
        tnPattern = "(\\d{13}|[a-zA-Z]{2}\\d{11})|(\\w+-\\w+)";
        cssFileName = "aras.css";
        id = 2;
        companyNameResourceId = R.string.arasKargo;
        helpTextResourceId = R.string.kargo_numbarasi_formati_aras;
        companyLogoResourceId = R.drawable.araskargo;
    }

    /**
     * Hidden inputs from the page loaded in track, written on the background thread and read by
     * performRequest when the form is posted.
     */
    private Map<String, String> hiddenFormElements;

    @Override
    public HttpResponse track(final String trackingNumber, String captcha, final HttpClient httpClient, final HttpContext httpContext, final ProgressDisplay progressDisplay) throws TrackingException {
        // Progress starts before the captcha fetch; in this class it is stopped only when the
        // dialog is cancelled.
        progressDisplay.startProgress();
        AsyncTask<Object, Object, Bitmap> captchaTask = new AsyncTask<Object, Object, Bitmap>() {

            // A non-200 response is released and gives null. The parsing below then fails into the
            // catch, which leaves a null bitmap.
            public String getRequestBodyAsString(HttpResponse response) throws IOException {
                if (response.getStatusLine().getStatusCode() == 200) {
                    HttpEntity httpEntity = response.getEntity();
                    String requestBodyAsString = EntityUtils.toString(httpEntity, getHtmlResponseEncoding());
                    return requestBodyAsString;
                } else {
                    response.getEntity().consumeContent();
                    return null;
                }
            }

            @Override
            protected Bitmap doInBackground(Object... objects) {
                Bitmap captchaBitmap = null;
                final HttpGet get = TrackingAsyncTask.getGetRequest();
                String url = getURLForTracking(trackingNumber);
                try {
                    TrackingAsyncTask.setURL(get, url);

                    // The page, the captcha image and the later form post all go through the same
                    // client and context.
                    HttpResponse response = httpClient.execute(get, httpContext);

                    String htmlResp = getRequestBodyAsString(response);

                    Document document = Jsoup.parse(htmlResp);
                    Elements captchaImgUrl = document.select("#imgc");

                    hiddenFormElements = TrackingAsyncTask.getHiddenFormElements(htmlResp);

                    // The image src is read as relative to the site root; if #imgc is absent, attr
                    // gives an empty string and the site root itself is requested.
                    String captchaUrl = "https://www.araskargo.com.tr/" + captchaImgUrl.attr("src");
                    HttpGet captchaRequest = new HttpGet();
                    TrackingAsyncTask.setHeaderParametersStatic(captchaRequest);
                    captchaRequest.setURI(new URI(captchaUrl));
                    HttpResponse captchaResponse = httpClient.execute(captchaRequest, httpContext);
                    byte[] captchaBytes = EntityUtils.toByteArray(captchaResponse.getEntity());

                    // decodeByteArray returns null for bytes that are not an image, and any
                    // exception above also leaves the bitmap null, so the dialog can open with no
                    // image.
                    captchaBitmap = BitmapFactory.decodeByteArray(captchaBytes, 0, captchaBytes.length);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return captchaBitmap;
            }

            @Override
            protected void onPostExecute(final Bitmap captchaImage) {
                // The dialog needs a Context; when the progress display is not one, no dialog
                // opens and no tracking request follows.
                if (!(progressDisplay instanceof Context))
                    return;
                final Context context = (Context) progressDisplay;
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(true);
                final View layout = LayoutInflater.from(context).inflate(R.layout.captcha, null);
                final EditText captchaText = (EditText) layout.findViewById(R.id.captchaText);
                ImageView captchaImg = (ImageView) layout.findViewById(R.id.captchaView);
                captchaImg.setImageBitmap(captchaImage);

                builder.setView(layout);
                builder.setTitle(context.getString(R.string.please_enter_captcha));


                builder.setPositiveButton(context.getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String captcha = captchaText.getText().toString();
                        // Each OK press builds a new task and replaces the previous one in the
                        // field; the captcha text is never null here, so an empty entry is posted
                        // as an empty string.
                        arasKargoAsynchTask = new ArasKargoAsynchTask(ArasKargo3.this, trackingNumber, captcha, httpClient, httpContext, progressDisplay);
                        arasKargoAsynchTask.execute();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        progressDisplay.stopProgress(null);
                    }
                });
                builder.show();

            }
        };

        captchaTask.execute();

        return null;
    }


    private String getURLForTracking(String trackingNumber) {
        String url = "https://www.araskargo.com.tr/cargo_tracking_detail.aspx?query=1&querydetail=2&ref_no=&seri_no=&irs_no=&kargo_takip_no=%s&atf_no=&customer_code=&integration_code=";

        // Every "000" run is shortened to "00", scanning left to right, so "1200034" becomes
        // "120034" and "0000" becomes "000".
        String trackingNumberModified = trackingNumber.replace("000", "00");

        // The single %s is the kargo_takip_no query value; the number is inserted without URL
        // encoding.
        return String.format(url, trackingNumberModified);
    }


    @Override
    public boolean isBackgroundRefreshSupported() {
        return false;
    }

    /**
     * Set each time the dialog's OK button is pressed.
     */
    protected ArasKargoAsynchTask arasKargoAsynchTask;

    class ArasKargoAsynchTask extends TrackingAsyncTask {
        private final String captcha;

        ArasKargoAsynchTask(ShippingCompany shippingCompany, String trackingNumber, String captcha, HttpClient httpClient, HttpContext httpContext, ProgressDisplay progressDisplay) {
            super(shippingCompany, trackingNumber, progressDisplay, httpClient, httpContext);
            this.captcha = captcha;
        }


        @Override
        protected Boolean isActive(VelocityContext vc) {
            // A non-empty signature name marks the shipment inactive; an empty or null one falls
            // through to the base rule.
            String signatureName = (String) vc.get("signatureName");
            if (!StringUtils.isEmpty(signatureName)) {
                return false;
            }
            return super.isActive(vc);
        }

        @Override
        protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
            VelocityContext vc = super.getVelocityContext(responseFromServer);

            Document doc = Jsoup.parse(responseFromServer);
            Elements events = doc.select(".table_cargo2 tr");

            //set other elements in the page
            try {
                // A failure in any selector or setter is swallowed so the event rows below are
                // still read; a missing element just gives empty text.
                setSenderName(doc.select("#gonderici").text());
                setReceiverName(doc.select("#alici").text());
                setDepartingBranch(doc.select("#cikis_subesi").text());
                setArrivalBranch(doc.select("#varis_subesi").text());
                setShipmentDate(doc.select("#cikis_tarihi").text());
                setStatus(doc.select("#durum").text());
                setSignatureName(doc.select("#teslim_alan").text());
                String teslimTarihi = doc.select("#teslim_tarihi").text();

                // The delivery date is stored only when non-empty, otherwise the key stays unset.
                if (teslimTarihi != null && teslimTarihi.length() > 0) {
                    vc.put("deliveryDate", teslimTarihi);
                }
            } catch (Exception e) {
                //don't crash
            }

            addToVelocityContext(events, -3, 0, -1, 2, -1, 1, -1);
            // Fails only when the status cell is blank and there are no event rows, so either one
            // alone is enough for a result.
            if (cleanText(doc.select("#durum").text()).length() == 0 && events.size() == 0) {
                throw new TrackingException("Can not track");
            }

            return vc;
        }

        @Override
        protected HttpResponse performRequest() throws URISyntaxException, IOException {
            String url = getURLForTracking(trackingNumber);
            final HttpPost post = getPostRequest();
            // Hidden fields saved by the captcha task go in first, then fixed click coordinates
            // for the image button and the captcha.
            setFormFields(post, hiddenFormElements);
            setFormFields(post, "ButtonCode.x", "25","ButtonCode.y", "15","form_captcha", String.valueOf(captcha));

            // Posts to the same URL the captcha page was loaded from.
            setURL(post, url);
            return httpClient.execute(post, httpContext);
        }
    }
}
