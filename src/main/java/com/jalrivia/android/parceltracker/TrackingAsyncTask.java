/*
 * Runs one parcel-tracking query on a background thread and turns the carrier's answer into HTML
 * built from a Velocity template, plus a history record. A subclass sends the request in
 * performRequest. prepareHtmlResult then reads the body, fills the shared velocityContext with
 * labels and styling, and renders the template in processTemplate. The many set*, append* and
 * addToVelocityContext helpers put cleaned values into that same context, and processTemplate
 * reads "status" and "operations" back from it. Any failure becomes a result whose history stores
 * the exception message in place of a status.
 */
package com.jalrivia.android.parceltracker;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.jalrivia.android.packagetracker.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Each instance owns one VelocityContext. Every helper writes into it, and the template and the
 * history record are built from it, so values left by earlier helper calls stay visible to later
 * ones.
 */
public abstract class TrackingAsyncTask extends AsyncTask<String, String, QueryResult> {

    protected final ShippingCompany shippingCompany;
    protected final String trackingNumber;
    protected final ProgressDisplay progressDisplay;
    /**
     * Besides the template, getSignature, isActive and checkThereExistAtLeastOneShipment read the
     * "status" and "operations" entries back from here, so those keys must keep these names and
     * types (String and List of ShipmentOperation).
     */
    protected final VelocityContext velocityContext;
    /**
     * Null when the three-argument constructor is used. getPage passes it on as it is and uses
     * httpContext only when that is not null.
     */
    protected final HttpClient httpClient;
    protected final HttpContext httpContext;
    /**
     * Static, so one list is shared by every task and by the static form helpers. setFormFields
     * appends to it and never replaces it. doInBackground and clearFormFields empty it so that
     * fields from an earlier request are not posted again.
     */
    private static List<NameValuePair> formParams;
    /**
     * Regular expression and replacement that cleanText applies through replaceAll. They take
     * effect only when both are set.
     */
    private String stringToReplace;
    private String replacementString;
    /**
     * Words that mark a shipment as delivered, keyed by the locale used to lowercase the status
     * before matching. isActive checks every word of every locale.
     */
    protected Map<Locale, String[]> deliveryIndicatorWords;

    /**
     * Delegates with a null client and context, so getPage cannot be used on such an instance
     * unless a subclass provides its own request path.
     */
    public TrackingAsyncTask(ShippingCompany shippingCompany, String trackingNumber, ProgressDisplay progressDisplay) {
        this(shippingCompany, trackingNumber, progressDisplay, null, null);
    }

    /**
     * Two delivery-word locales are registered: English and Turkish. A Turkish status such as
     * "Teslim Edildi" lowercases to "teslim edildi" and matches.
     */
    public TrackingAsyncTask(ShippingCompany shippingCompany, String trackingNumber, ProgressDisplay progressDisplay, HttpClient httpClient, HttpContext httpContext) {
        this.shippingCompany = shippingCompany;
        this.trackingNumber = trackingNumber;
        this.progressDisplay = progressDisplay;
        this.velocityContext = new VelocityContext();
        this.httpClient = httpClient;
        this.httpContext = httpContext;
        deliveryIndicatorWords = new HashMap<Locale, String[]>();
        deliveryIndicatorWords.put(Locale.ENGLISH, new String[]{"delivered"});
        deliveryIndicatorWords.put(new Locale("tr"), new String[]{"teslim edildi", "teslim edilmiştir"});
    }

    /**
     * Counts only td cells, so th cells do not shift column numbers. Any row or column beyond the
     * end gives "". For example, column 3 of a row with three td cells gives "".
     */
    public String getValueForElement(Elements parselBilgisi, int rowNumber, int columnNumber) {
        if (parselBilgisi.size() > rowNumber) {
            Elements cells = parselBilgisi.get(rowNumber).select("td");
            if (cells.size() > columnNumber) {
                Element e = cells.get(columnNumber);
                return cleanText(e.text());
            }
        }
        return "";
    }

    /**
     * A null or empty append leaves the field as it is. Otherwise the text is joined after any
     * existing text with the separator and one space, e.g. "A" with separator "," and append "B"
     * gives "A, B". The existing entry must be a String, because it is cast.
     */
    protected void appendToField(String fieldName, String append, String seperator) {
        if (append != null && append.length() != 0) {
            String s = (String) this.velocityContext.get(fieldName);
            if (s == null || s.length() <= 0) {
                setOnVC(this.velocityContext, fieldName, append);
            } else {
                setOnVC(this.velocityContext, fieldName, s + seperator + " " + append);
            }
        }
    }

    /**
     * Reads one cell through getValueForElement. An empty cell gives "", which setOnVC ignores, so
     * any earlier value for fieldName survives.
     */
    public void setOnVelocityContext(Elements parselBilgisi, int statusListDataStartRow, String fieldName, int column) {
        setOnVC(this.velocityContext, fieldName, getValueForElement(parselBilgisi, statusListDataStartRow, column));
    }

    /**
     * Subclasses send the carrier request here. The status code of the returned response decides
     * whether getRequestBodyAsString yields a body. Anything thrown is caught in
     * prepareHtmlResult.
     */
    protected abstract HttpResponse performRequest() throws Exception;

    /**
     * Skips null, empty and the literal text "null", so a missing value never overwrites an entry
     * already in the context.
     */
    protected void setOnVC(VelocityContext velocityContext, String key, String value) {
        if (value != null && value.length() != 0 && !value.equals("null")) {
            velocityContext.put(key, value);
        }
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the display is started before any
        // network work.
        this.progressDisplay.startProgress();
    }

    @Override
    protected QueryResult doInBackground(String... params) {
        try {
            if (formParams != null) {
                formParams.clear();
            }
            return prepareHtmlResult();
        } catch (Exception e) {
            this.progressDisplay.sendExceptionToAnalytics(e, true);
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(String... strings) {
    }

    /**
     * The order matters: the body is fetched first, then the labels are added, then
     * getVelocityContext adds styling, and only then is the template rendered from the finished
     * context. Both catch blocks report to analytics, log, and return a result whose status text
     * is the exception message. Errors in the request are caught by the outer block, and errors in
     * parsing or rendering by the inner one.
     */
    protected QueryResult prepareHtmlResult() {
        try {
            HttpResponse response = performRequest();
            // Null when the status code is not 200. It is still published and passed to
            // getVelocityContext.
            String responseFromServer = getRequestBodyAsString(response);
            QueryResult process = null;
            try {
                publishProgress(responseFromServer);
                setHeadersOnVelocityContext();
                process = processTemplate(getVelocityContext(responseFromServer));
            } catch (Exception e) {
                this.progressDisplay.sendExceptionToAnalytics(e, true);
                Log.e("deniz.kargotakibi", e.getLocalizedMessage(), e);
                return returnQueryResultWithoutStatus(e.getLocalizedMessage());
            }
            return process;
        } catch (Exception e) {
            this.progressDisplay.sendExceptionToAnalytics(e, true);
            Log.e("deniz.kargotakibi", e.getLocalizedMessage(), e);
            return returnQueryResultWithoutStatus(e.getLocalizedMessage());
        }
    }

    /**
     * The labels go in with a direct put, not through setOnVC, so each label key is present even
     * when its resource string is empty. Their text comes from the application's resources in the
     * current locale.
     */
    protected void setHeadersOnVelocityContext() {
        this.velocityContext.put("senderNameLabel", ShipmentTrackingApplication.getContext().getString(R.string.senderName));
        this.velocityContext.put("senderAddressLabel", ShipmentTrackingApplication.getContext().getString(R.string.senderAddress));
        this.velocityContext.put("shipmentDateLabel", ShipmentTrackingApplication.getContext().getString(R.string.shipmentDateLabel));
        this.velocityContext.put("shipmentOfficeLabel", ShipmentTrackingApplication.getContext().getString(R.string.shipmentOfficeLabel));
        this.velocityContext.put("receiverNameLabel", ShipmentTrackingApplication.getContext().getString(R.string.receiverNameLabel));
        this.velocityContext.put("receiverAddressLabel", ShipmentTrackingApplication.getContext().getString(R.string.receiverAddressLabel));
        this.velocityContext.put("destinationOfficeLabel", ShipmentTrackingApplication.getContext().getString(R.string.destinationOfficeLabel));
        this.velocityContext.put("deliveryTypeLabel", ShipmentTrackingApplication.getContext().getString(R.string.deliveryTypeLabel));
        this.velocityContext.put("paymentTypeLabel", ShipmentTrackingApplication.getContext().getString(R.string.paymentTypeLabel));
        this.velocityContext.put("estimatedDeliveryTimeLabel", ShipmentTrackingApplication.getContext().getString(R.string.estimatedDeliveryTimeLabel));
        this.velocityContext.put("statusLabel", ShipmentTrackingApplication.getContext().getString(R.string.statusLabel));
        this.velocityContext.put("signatureNameLabel", ShipmentTrackingApplication.getContext().getString(R.string.signatureNameLabel));
        this.velocityContext.put("deliveryDateLabel", ShipmentTrackingApplication.getContext().getString(R.string.deliveryDateLabel));
        this.velocityContext.put("dateLabel", ShipmentTrackingApplication.getContext().getString(R.string.dateLabel));
        this.velocityContext.put("locationLabel", ShipmentTrackingApplication.getContext().getString(R.string.locationLabel));
        this.velocityContext.put("operationLabel", ShipmentTrackingApplication.getContext().getString(R.string.operationLabel));
        this.velocityContext.put("moreInfoLabel", ShipmentTrackingApplication.getContext().getString(R.string.moreInfoLabel));
        this.velocityContext.put("packagingLabel", ShipmentTrackingApplication.getContext().getString(R.string.packagingLabel));
    }

    /**
     * Used on failure. The message goes where processTemplate puts the status. false and "" take
     * the places of the active flag and the signature, and htmlResult is left unset.
     */
    protected QueryResult returnQueryResultWithoutStatus(String s) {
        QueryResult queryResult = new QueryResult();
        queryResult.trackingNumberHistory = new TrackingNumberHistory(this.shippingCompany.getId(), this.trackingNumber, s, System.currentTimeMillis(), "", "", "", 0L, false, "");
        return queryResult;
    }

    /**
     * Creates the "extraInfo" map on first use. A repeated key replaces its earlier value. Because
     * it is a HashMap, the order in which the template lists the entries is not fixed.
     */
    protected void addExtraInfo(String key, String value) {
        Map<String, String> extraInfoMap = (Map) this.velocityContext.get("extraInfo");
        if (extraInfoMap == null) {
            extraInfoMap = new HashMap<>();
            this.velocityContext.put("extraInfo", extraInfoMap);
        }
        extraInfoMap.put(key, value);
    }

    @Override
    protected void onPostExecute(QueryResult queryResult) {
        try {
            this.progressDisplay.setQueryResult(queryResult);
        } finally {
            this.progressDisplay.stopProgress(queryResult);
        }
    }

    /**
     * readLine strips line endings, so each line gets "\n" again, and the last line also ends with
     * one. The reader uses the platform default charset. A read failure is reported and rethrown
     * unchecked, so prepareHtmlResult's inner catch turns it into a status-only result.
     */
    protected String getResultTemplate() {
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(ShipmentTrackingApplication.getContext().getAssets().open("result_display_template.vm")))) {
            StringBuilder sb = new StringBuilder(5000);
            while (true) {
                String nextLine = bufferedReader.readLine();
                if (nextLine == null) {
                    return sb.toString();
                }
                sb.append(nextLine).append("\n");
            }
        } catch (IOException e) {
            this.progressDisplay.sendExceptionToAnalytics(e, true);
            Log.e("deniz.kargotakibi", "Can not read template file", e);
            throw new TrackingException("Can not read template file", e);
        }
    }

    /**
     * Every status code is sent to analytics together with the company id. Only 200 is decoded,
     * using the company's encoding. Any other code, including redirects, is reported with false
     * where other reports pass true, and null is returned.
     */
    protected String getRequestBodyAsString(HttpResponse response) throws IOException {
        String requestBody = null;
        int statusCode = response.getStatusLine().getStatusCode();
        this.progressDisplay.sendEventToAnalytics("HTTP Request", String.valueOf(statusCode), String.valueOf(this.shippingCompany.getId()), 1L);
        if (statusCode == 200) {
            requestBody = EntityUtils.toString(response.getEntity(), this.shippingCompany.getHtmlResponseEncoding());
        } else {
            this.progressDisplay.sendExceptionToAnalytics(new TrackingException("Can not track:" + this.trackingNumber), false);
            Log.e("deniz.kargotakibi", "Can not track:" + this.trackingNumber + ", request status:" + String.valueOf(response.getStatusLine()));
        }
        return requestBody;
    }

    /**
     * The template is evaluated with "Result" as its log name. The status may be null here. The
     * active flag is true only when the company supports background refresh and isActive finds no
     * delivery word.
     */
    protected QueryResult processTemplate(VelocityContext velocityContext) {
        StringWriter html = new StringWriter(2000);
        Velocity.evaluate(velocityContext, html, "Result", getResultTemplate());
        QueryResult queryResult = new QueryResult();
        queryResult.htmlResult = html.toString();
        queryResult.trackingNumberHistory = new TrackingNumberHistory(this.shippingCompany.getId(), this.trackingNumber, (String) velocityContext.get("status"), new Date().getTime(), "", "", "", 0L, this.shippingCompany.isBackgroundRefreshSupported() && isActive(velocityContext), getSignature(velocityContext));
        return queryResult;
    }

    /**
     * Builds "status:location:operation:date" from the status and the first operation in the list,
     * i.e. the first one added, which is the last row when rows are walked in reverse. For
     * example, status "In transit" with no operations gives "In transit:::".
     */
    private String getSignature(VelocityContext velocityContext) {
        String location;
        String date;
        String operation;
        String status = (String) velocityContext.get("status");
        if (status == null) {
            status = "";
        }
        List<ShipmentOperation> operations = (List) velocityContext.get("operations");
        if (operations == null || operations.size() <= 0) {
            date = "";
            location = "";
            operation = "";
        } else {
            ShipmentOperation shipmentOperation = operations.get(0);
            location = shipmentOperation.getLocation();
            operation = shipmentOperation.getOperation();
            date = shipmentOperation.getDate();
        }
        return status + ":" + location + ":" + operation + ":" + date;
    }

    /**
     * A missing or empty status counts as active. Matching is by substring on the status
     * lowercased per locale, so "Package Delivered" becomes "package delivered", contains
     * "delivered", and gives false. A longer word containing a delivery word matches too.
     */
    protected Boolean isActive(VelocityContext velocityContext) {
        String status = (String) velocityContext.get("status");
        if (StringUtils.isEmpty(status)) {
            return true;
        }
        for (Locale locale : this.deliveryIndicatorWords.keySet()) {
            for (String word : this.deliveryIndicatorWords.get(locale)) {
                if (status.toLowerCase(locale).contains(word)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Carries the browser-like headers from setHeaderParametersStatic. Its Content-Type is JSON
     * until a later setContentType call replaces it.
     */
    public static HttpGet getGetRequest() {
        HttpGet request = new HttpGet();
        setHeaderParametersStatic(request);
        return request;
    }

    /**
     * Same headers as the GET variant. setFormFields later changes the Content-Type to
     * form-encoded.
     */
    public HttpPost getPostRequest() {
        HttpPost request = new HttpPost();
        setHeaderParameters(request);
        return request;
    }

    /**
     * The response body is not used here. Theme "1" or "2" drops the last four characters of the
     * CSS name, which must therefore end in ".css": "carrier.css" becomes "carrier_light.css" or
     * "carrier_light_courier.css". Other themes keep the name. cssTheme is added only for names
     * ending "_light.css", so theme "2" gets none. A null theme would throw here.
     */
    protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
        String cssFileName = this.shippingCompany.getCSSFileName();
        String theme = ShipmentTrackingApplication.getSelectedTheme();
        if (theme.equals("1")) {
            cssFileName = cssFileName.substring(0, cssFileName.length() - 4) + "_light.css";
        } else if (theme.equals("2")) {
            cssFileName = cssFileName.substring(0, cssFileName.length() - 4) + "_light_courier.css";
        }
        this.velocityContext.put("cssFileName", cssFileName);
        this.velocityContext.put("moreInfo", this.shippingCompany.getMoreInfoLink(this.trackingNumber));
        this.velocityContext.put("headerImageName", this.shippingCompany.getHeaderImageName());
        if (cssFileName.endsWith("_light.css")) {
            this.velocityContext.put("cssTheme", "light_theme.css");
        }
        return this.velocityContext;
    }

    public static void setContentTypeHtml(HttpRequest request) {
        // setHeader replaces any Content-Type set before, such as the JSON default from
        // setHeaderParametersStatic.
        request.setHeader("Content-Type", "text/html; charset=utf-8");
    }

    public static void setContentTypeJSON(HttpRequest request) {
        request.setHeader("Content-Type", "application/json; charset=utf-8");
    }

    /**
     * Sends fixed browser-like headers. Accept-Language lists the device language after English
     * but with a higher weight, e.g. "en-US,en;q=0.6,tr;q=0.8" on a Turkish device. The JSON
     * Content-Type is only a default that later setContentType calls overwrite.
     */
    public static void setHeaderParametersStatic(HttpRequest request) {
        request.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
        request.setHeader("Accept", "*/*");
        request.setHeader("Pragma", "no-cache");
        request.setHeader("Accept-Language", "en-US,en;q=0.6," + Locale.getDefault().getLanguage() + ";q=0.8");
        request.setHeader("Content-Type", "application/json; charset=UTF-8");
    }

    private void setHeaderParameters(HttpRequest request) {
        setHeaderParametersStatic(request);
    }

    public static void setHeader(HttpRequest request, String name, String value) {
        request.setHeader(name, value);
    }

    /**
     * Lets callers outside doInBackground reset the shared list before building a new form.
     */
    public static void clearFormFields() {
        if (formParams != null) {
            formParams.clear();
        }
    }

    /**
     * Sets the form-encoded Content-Type first. Fields are appended to the shared list and the
     * entity is built from the whole list, so a second call without clearing posts both sets of
     * fields. With a HashMap argument the field order in the body is not fixed.
     */
    public static void setFormFields(HttpPost request, Map<String, String> fieldsAndValues) throws UnsupportedEncodingException {
        setContentTypeFormURLEncoded(request);
        if (formParams == null) {
            formParams = new ArrayList<>(fieldsAndValues.size());
        }
        for (String field : fieldsAndValues.keySet()) {
            formParams.add(new BasicNameValuePair(field, fieldsAndValues.get(field)));
        }
        request.setEntity(new UrlEncodedFormEntity(formParams));
    }

    /**
     * Takes name, value, name, value and so on. An odd trailing element is ignored by the loop
     * bound, so ("a", "1", "b") gives only a=1. A repeated name keeps its last value, because the
     * pairs pass through a map.
     */
    public static void setFormFields(HttpPost request, String... fieldsAndValues) throws UnsupportedEncodingException {
        Map<String, String> fieldsAndValuesMap = new HashMap<>(fieldsAndValues.length / 2);
        for (int i = 0; i <= fieldsAndValues.length - 2; i += 2) {
            fieldsAndValuesMap.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        setFormFields(request, fieldsAndValuesMap);
    }

    public static void setContentTypeFormURLEncoded(HttpRequest request) {
        request.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
    }

    public static void setURL(HttpPost request, String url) throws URISyntaxException {
        // new URI rejects text that is not a valid URI, such as an unencoded space, by throwing
        // URISyntaxException.
        request.setURI(new URI(url));
    }

    public static void setURL(HttpGet request, String url) throws URISyntaxException {
        request.setURI(new URI(url));
    }

    /**
     * Text that is blank after trimming is skipped, so an earlier value survives. Stored values
     * are cleaned by cleanText, which also applies any replacement pattern.
     */
    private void setOnVelocityContext(String key, String value) {
        if (value != null && value.trim().length() > 0) {
            this.velocityContext.put(key, cleanText(value));
        }
    }

    /**
     * Throws an unchecked exception when no operation was added. Inside prepareHtmlResult this
     * becomes a status-only result whose status is "Can not track:" followed by the tracking
     * number.
     */
    protected void checkThereExistAtLeastOneShipment(VelocityContext vc) {
        List<ShipmentOperation> shipmentRecords = (List) vc.get("operations");
        if (shipmentRecords == null || shipmentRecords.size() == 0) {
            throw new TrackingException("Can not track:" + this.trackingNumber);
        }
    }

    /**
     * These single-value setters all pass through setOnVelocityContext(String, String), so a blank
     * argument never clears an existing entry.
     */
    public void setShipmentDate(String shipmentDate) {
        setOnVelocityContext("shipmentDate", shipmentDate);
    }

    public void setSenderAddress(String address) {
        setOnVelocityContext("senderAddress", address);
    }

    public void setDepartingBranch(String value) {
        setOnVelocityContext("departingBranch", value);
    }

    public void setArrivalBranch(String value) {
        setOnVelocityContext("arrivalBranch", value);
    }

    /**
     * Stored under "estimatedDeliveryTime", the key that sits next to estimatedDeliveryTimeLabel.
     */
    public void setEstimatedDeliveryDate(String date) {
        setOnVelocityContext("estimatedDeliveryTime", date);
    }

    public void setDeliveryType(String deliveryType) {
        setOnVelocityContext("deliveryType", deliveryType);
    }

    public void setReceiverName(String receiverName) {
        setOnVelocityContext("receiverName", receiverName);
    }

    public void setPackaging(String packaging) {
        setOnVelocityContext("packaging", packaging);
    }

    public void setSignatureName(String signatureName) {
        setOnVelocityContext("signatureName", signatureName);
    }

    public void setDeliveryDate(String deliveryDate) {
        setOnVelocityContext("deliveryDate", deliveryDate);
    }

    public void setSenderName(String value) {
        setOnVelocityContext("senderName", value);
    }

    /**
     * The status set here drives isActive and the signature. Once it is set, the first added
     * operation no longer supplies it.
     */
    public void setStatus(String value) {
        setOnVelocityContext("status", value);
    }

    /**
     * The list is created by the first call only, so the fallback status is tried just once. For a
     * single-column operation the date text takes the place of the operation text. If that text is
     * empty, no status is set. Operations stay in the order they are added.
     */
    public void addToVelocityContext(ShipmentOperation op) {
        List<ShipmentOperation> existingOperations = (List) this.velocityContext.get("operations");
        if (existingOperations == null) {
            existingOperations = new ArrayList<>(10);
            this.velocityContext.put("operations", existingOperations);
            // The first operation added supplies the status when none was set
            String status = (String) this.velocityContext.get("status");
            if (status == null || status.length() == 0) {
                String statusString = op.getOperation();
                if (op.isSingleColumn()) {
                    statusString = op.getDate();
                }
                if (statusString.length() > 0) {
                    setStatus(statusString);
                }
            }
        }
        existingOperations.add(op);
    }

    // A negative startFrom walks the rows from last to the row at -startFrom; -100 means down to the first row
    public void addToVelocityContext(Elements rows, int startFrom, int dateColumnIndex, int timeColumnIndex, int operationColumnIndex, int moreInfoColumnIndex, int locationColumnIndex, int cityColumnIndex) {
        int lastRow;
        if (rows != null && rows.size() != 0) {
            // A non-negative startFrom walks forward. A value at or past the row count adds
            // nothing.
            if (startFrom >= 0) {
                for (int i = startFrom; i < rows.size(); i++) {
                    addSingleRowToVelocityContext(rows.get(i), dateColumnIndex, timeColumnIndex, operationColumnIndex, moreInfoColumnIndex, locationColumnIndex, cityColumnIndex);
                }
                return;
            }
            // -100 stands for the first row, because -0 cannot be told apart from 0. With five
            // rows, -2 visits rows 4, 3 and 2, -1 visits 4 down to 1, and -100 visits 4 down to 0.
            if (startFrom == -100) {
                lastRow = 0;
            } else {
                lastRow = startFrom;
            }
            int stopRow = lastRow * -1;
            for (int i = rows.size() - 1; i >= stopRow; i--) {
                addSingleRowToVelocityContext(rows.get(i), dateColumnIndex, timeColumnIndex, operationColumnIndex, moreInfoColumnIndex, locationColumnIndex, cityColumnIndex);
            }
        }
    }

    /**
     * Same walk as the Element version. A JSONException from getJSONObject stops the walk, and the
     * rows added before it stay in the list.
     */
    public void addToVelocityContext(JSONArray rows, int startFrom, String dateColumn, String timeColumn, String operationColumn, String moreInfoColumn, String locationColumn, String cityColumn) {
        int lastRow;
        if (rows != null && rows.length() != 0) {
            try {
                if (startFrom >= 0) {
                    for (int i = startFrom; i < rows.length(); i++) {
                        addSingleRowToVelocityContext(rows.getJSONObject(i), dateColumn, timeColumn, operationColumn, moreInfoColumn, locationColumn, cityColumn);
                    }
                    return;
                }
                if (startFrom == -100) {
                    lastRow = 0;
                } else {
                    lastRow = startFrom;
                }
                int stopRow = lastRow * -1;
                for (int i = rows.length() - 1; i >= stopRow; i--) {
                    addSingleRowToVelocityContext(rows.getJSONObject(i), dateColumn, timeColumn, operationColumn, moreInfoColumn, locationColumn, cityColumn);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    protected void hideDetails() {
        // Sets a flag that the template can test. Nothing here clears it again.
        this.velocityContext.put("hideDetails", true);
    }

    /**
     * These JSON setters read one field as a string through setOnVelocityContext(JSONObject, ...),
     * so a missing or empty field leaves the current entry untouched.
     */
    protected void setReceiverName(JSONObject obj, String fieldName) {
        setOnVelocityContext(obj, fieldName, "receiverName");
    }

    protected void setPackaging(JSONObject obj, String fieldName) {
        setOnVelocityContext(obj, fieldName, "packaging");
    }

    protected void setSenderName(JSONObject obj, String fieldName) {
        setOnVelocityContext(obj, fieldName, "senderName");
    }

    protected void setSignatureName(JSONObject obj, String fieldName) {
        setOnVelocityContext(obj, fieldName, "signatureName");
    }

    protected void setDeliveryDate(JSONObject obj, String fieldName) {
        setOnVelocityContext(obj, fieldName, "deliveryDate");
    }

    protected void setDeliveryType(JSONObject obj, String fieldName) {
        setOnVelocityContext(obj, fieldName, "deliveryType");
    }

    protected void setDepartingBranch(JSONObject obj, String fieldName) {
        setOnVelocityContext(obj, fieldName, "departingBranch");
    }

    protected void setArrivalBranch(JSONObject obj, String fieldName) {
        setOnVelocityContext(obj, fieldName, "arrivalBranch");
    }

    /**
     * The only setter in this class that fills "paymentType", which goes with paymentTypeLabel.
     */
    protected void setPaymentType(JSONObject details, String fieldName) {
        setOnVelocityContext(details, fieldName, "paymentType");
    }

    protected void setShipmentDate(JSONObject obj, String fieldName) {
        setOnVelocityContext(obj, fieldName, "shipmentDate");
    }

    protected void setStatus(JSONObject obj, String field) {
        setOnVelocityContext(obj, field, "status");
    }

    protected void setEstimatedDeliveryDate(JSONObject obj, String field) {
        setOnVelocityContext(obj, field, "estimatedDeliveryTime");
    }

    /**
     * A missing field throws inside getString and leaves value null. cleanText turns that, or a
     * literal "null", into "", and nothing is stored.
     */
    protected void setOnVelocityContext(JSONObject detail, String field, String velocityField) {
        String value = null;
        try {
            value = detail.getString(field);
        } catch (JSONException e) {
        }
        String cleanedValue = cleanText(value);
        if (cleanedValue.length() > 0) {
            this.velocityContext.put(velocityField, cleanedValue);
        }
    }

    /**
     * A null column name means that part is not read and stays "". A field missing from the object
     * prints a stack trace and also stays "", so one bad field does not drop the row.
     */
    protected void addSingleRowToVelocityContext(JSONObject jsonObject, String dateColumn, String timeColumn, String operationColumn, String moreInfoColumn, String locationColumn, String cityColumn) {
        String date = "";
        if (dateColumn != null) {
            try {
                date = jsonObject.getString(dateColumn);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String time = "";
        if (timeColumn != null) {
            try {
                time = jsonObject.getString(timeColumn);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String operationStatus = "";
        if (operationColumn != null) {
            try {
                operationStatus = jsonObject.getString(operationColumn);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String moreInfo = "";
        if (moreInfoColumn != null) {
            try {
                moreInfo = jsonObject.getString(moreInfoColumn);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String location = "";
        if (locationColumn != null) {
            try {
                // "parent.child" reads the child field of a nested object
                int separatorIndex = locationColumn.indexOf('.');
                // Only a dot after the first character splits the name. "a.b.c" reads key "b.c"
                // from object "a", and ".x" is looked up as a plain key.
                if (separatorIndex > 0) {
                    location = jsonObject.getJSONObject(locationColumn.substring(0, separatorIndex)).getString(locationColumn.substring(separatorIndex + 1, locationColumn.length()));
                } else {
                    location = jsonObject.getString(locationColumn);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String city = "";
        if (cityColumn != null) {
            try {
                city = jsonObject.getString(cityColumn);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mergeAndAddToVelocityContext(date, time, location, city, operationStatus, moreInfo);
    }

    /**
     * A row with fewer than max(date, location, operation, time, more info, city) + 1 cells is
     * skipped without an error. For example, a largest index of 3 needs at least 4 cells. A
     * negative index leaves that part "".
     */
    protected void addSingleRowToVelocityContext(Element row, int dateColumnIndex, int timeColumnIndex, int operationColumnIndex, int moreInfoColumnIndex, int locationColumnIndex, int cityColumnIndex) {
        Elements cells = row.select("td");
        // The largest requested index decides whether the row has enough cells. Negative indexes
        // never raise it.
        int maxColumnNumber = Math.max(Math.max(Math.max(Math.max(Math.max(dateColumnIndex, locationColumnIndex), operationColumnIndex), timeColumnIndex), moreInfoColumnIndex), cityColumnIndex);
        if (cells.size() >= maxColumnNumber + 1) {
            String date = "";
            if (dateColumnIndex >= 0) {
                // Raw cell text is taken here. Trimming, whitespace collapsing and the replacement
                // pattern happen in mergeAndAddToVelocityContext.
                date = cells.get(dateColumnIndex).text();
            }
            String time = "";
            if (timeColumnIndex >= 0) {
                time = cells.get(timeColumnIndex).text();
            }
            String location = "";
            if (locationColumnIndex >= 0) {
                location = cells.get(locationColumnIndex).text();
            }
            String city = "";
            if (cityColumnIndex >= 0) {
                city = cells.get(cityColumnIndex).text();
            }
            String operation = "";
            if (operationColumnIndex >= 0) {
                operation = cells.get(operationColumnIndex).text();
            }
            String moreInfo = "";
            if (moreInfoColumnIndex >= 0) {
                moreInfo = cells.get(moreInfoColumnIndex).text();
            }
            mergeAndAddToVelocityContext(date, time, location, city, operation, moreInfo);
        }
    }

    /**
     * Joins the parts into one operation. A non-empty time is added to the date after a space.
     * Every capital T in the date becomes a space and ".000Z" is removed, so an ISO timestamp such
     * as "xT10:00:00.000Z" becomes "x 10:00:00". A non-empty city goes in front of the location
     * ("C / L"), and more info goes after the operation ("Op / Info").
     */
    private void mergeAndAddToVelocityContext(String date, String time, String location, String city, String operation, String moreInfo) {
        String cleanedDate = cleanText(date);
        String cleanedTime = cleanText(time);
        if (cleanedTime.length() > 0) {
            cleanedDate = cleanedDate + " " + cleanedTime;
        }
        String mergedDate = cleanedDate.replace("T", " ").replace(".000Z", "");
        String mergedLocation = cleanText(location);
        String cleanedCity = cleanText(city);
        if (cleanedCity.length() > 0) {
            mergedLocation = cleanedCity + " / " + mergedLocation;
        }
        String mergedOperation = cleanText(operation);
        String cleanedMoreInfo = cleanText(moreInfo);
        if (cleanedMoreInfo.length() > 0) {
            mergedOperation = mergedOperation + " / " + cleanedMoreInfo;
        }
        ShipmentOperation singleRow = new ShipmentOperation(mergedDate, mergedOperation, mergedLocation);
        // For these four exact location names the operation's locationLink is set to null.
        if (mergedLocation.equals("International Hub") || mergedLocation.equals("National Hub") || mergedLocation.equals("Exeter Depot") || mergedLocation.equals("WDM Online")) {
            singleRow.locationLink = null;
        }
        addToVelocityContext(singleRow);
    }

    /**
     * Trims, collapses each run of whitespace to one space, and treats "null" in any letter case
     * as empty. For example, "  a \n\t b " becomes "a b". The optional replacement runs last, so
     * its result can still be empty.
     */
    protected String cleanText(String value) {
        if (value == null || value.length() == 0) {
            return "";
        }
        String cleanedValue = value.trim().replaceAll("\\s+", " ");
        if (cleanedValue.equalsIgnoreCase("null")) {
            return "";
        }
        if (this.stringToReplace == null || this.replacementString == null) {
            return cleanedValue;
        }
        return cleanedValue.replaceAll(this.stringToReplace, this.replacementString);
    }

    /**
     * Arrays.binarySearch needs languages sorted in ascending order. With {"de", "en", "tr"}, a
     * device language of "tr" returns "tr", while "fr" returns defaultLanguage.
     */
    public String getLanguage(String[] languages, String defaultLanguage) {
        String language = Locale.getDefault().getLanguage();
        if (Arrays.binarySearch(languages, language) <= -1) {
            return defaultLanguage;
        }
        return language;
    }

    public HttpResponse getPage(String url) throws IOException, URISyntaxException {
        return getPage(this.httpClient, this.httpContext, url);
    }

    /**
     * Builds a GET with the browser-like headers, changes its Content-Type to HTML, and runs it
     * with the given context when one is provided.
     */
    public static HttpResponse getPage(HttpClient httpClient, HttpContext httpContext, String url) throws URISyntaxException, IOException {
        HttpGet getRequest = getGetRequest();
        setURL(getRequest, url);
        setContentTypeHtml(getRequest);
        return httpContext != null ? httpClient.execute(getRequest, httpContext) : httpClient.execute(getRequest);
    }

    /**
     * Returns null for any status other than 200, and reports every status to analytics like other
     * requests.
     */
    public String getPageAsString(String url) throws IOException, URISyntaxException {
        return getRequestBodyAsString(getPage(url));
    }

    /**
     * Collects the name and value of every hidden input in the page. When two inputs share a name,
     * the later one wins.
     */
    public static Map<String, String> getHiddenFormElements(String htmlText) {
        Elements elements = Jsoup.parse(htmlText).select("input[type=hidden]");
        Map<String, String> keyValueMap = new HashMap<>(elements.size());
        for (Element element : elements) {
            keyValueMap.put(element.attr("name"), element.val());
        }
        return keyValueMap;
    }

    /**
     * These Elements-based setters take the text of a whole element, not one cell, and write into
     * the context that is passed in, which need not be this.velocityContext.
     */
    protected void setSenderName(VelocityContext velocityContext, Elements parselBilgisi, int statusListDataStartRow) {
        setValue(velocityContext, parselBilgisi, statusListDataStartRow, "senderName");
    }

    protected String appendValue(String value1, String value2) {
        return appendValueWithSeparator(value1, value2, " ");
    }

    /**
     * Returns "" when both are null, the other value when one is null or empty, and otherwise
     * joins them. For example, ("a", "b", " - ") gives "a - b", and (null, "b", ",") gives "b".
     */
    protected String appendValueWithSeparator(String value1, String value2, String separator) {
        if (value1 == null && value2 == null) {
            return "";
        }
        if (value1 == null || value1.length() == 0) {
            return value2;
        }
        if (value2 == null || value2.length() == 0) {
            return value1;
        }
        return value1 + separator + value2;
    }

    /**
     * Appends ", " and the cleaned element text unless the text is empty or one of the placeholder
     * values listed. For example, detail "Box" with text "2 kg" gives "Box, 2 kg". A row index
     * past the end returns detail unchanged, and an empty detail yields a result starting with ",
     * ".
     */
    protected String appendValue(String detail, Elements parselBilgisi, int rowNumber) {
        if (parselBilgisi.size() > rowNumber) {
            String temp = cleanText(parselBilgisi.get(rowNumber).text());
            if (temp.length() > 0 && !temp.equals("00/00/0000") && !temp.equals("-") && !temp.equals(", gr./") && !temp.equals("0.00")) {
                detail = detail + ", " + temp;
            }
        }
        return detail;
    }

    protected void setDeliveryDate(VelocityContext velocityContext, Elements parselBilgisi, int statusListDataStartRow) {
        setValue(velocityContext, parselBilgisi, statusListDataStartRow, "deliveryDate");
    }

    protected void setSignatureName(VelocityContext velocityContext, Elements parselBilgisi, int statusListDataStartRow) {
        setValue(velocityContext, parselBilgisi, statusListDataStartRow, "signatureName");
    }

    protected void setDepartingBranch(VelocityContext velocityContext, Elements parselBilgisi, int statusListDataStartRow) {
        setValue(velocityContext, parselBilgisi, statusListDataStartRow, "departingBranch");
    }

    protected void setShipmentDate(VelocityContext velocityContext, Elements parselBilgisi, int statusListDataStartRow) {
        setValue(velocityContext, parselBilgisi, statusListDataStartRow, "shipmentDate");
    }

    /**
     * Among the shown setters, only this one fills "receiverAddress".
     */
    protected void setReceiverAddress(VelocityContext velocityContext, Elements parselBilgisi, int statusListDataStartRow) {
        setValue(velocityContext, parselBilgisi, statusListDataStartRow, "receiverAddress");
    }

    protected void setReceiverName(VelocityContext velocityContext, Elements parselBilgisi, int statusListDataStartRow) {
        setValue(velocityContext, parselBilgisi, statusListDataStartRow, "receiverName");
    }

    protected void setSenderAddress(VelocityContext velocityContext, Elements parselBilgisi, int statusListDataStartRow) {
        setValue(velocityContext, parselBilgisi, statusListDataStartRow, "senderAddress");
    }

    /**
     * Skips empty text and the placeholders "00/00/0000" and "-". It does not filter the two extra
     * placeholders that appendValue skips. A row index past the end changes nothing.
     */
    protected void setValue(VelocityContext velocityContext, Elements parselBilgisi, int statusListDataStartRow, String fieldName) {
        if (parselBilgisi.size() > statusListDataStartRow) {
            String temp = cleanText(parselBilgisi.get(statusListDataStartRow).text());
            if (temp.length() > 0 && !temp.equals("00/00/0000") && !temp.equals("-")) {
                velocityContext.put(fieldName, temp);
            }
        }
    }

    /**
     * Treated as a regular expression by cleanText, so characters such as "." match any character.
     * It has no effect until setReplacementString is also called.
     */
    public void setStringToReplace(String stringToReplace) {
        this.stringToReplace = stringToReplace;
    }

    /**
     * Passed to replaceAll, where "$" followed by a digit refers to a group captured by
     * stringToReplace.
     */
    public void setReplacementString(String replacementString) {
        this.replacementString = replacementString;
    }
}
