/*
 * Runs one tracking query at a time from a single screen. Selecting a courier shows its help text,
 * its status and the post code field, and loads any captcha; typing a number selects the first
 * courier whose pattern accepts it. Track checks the inputs, records the post code and item name,
 * and passes the query to the courier with this activity as its ProgressDisplay; the courier then
 * calls startProgress, setQueryResult and stopProgress back. One HttpClient and cookie context
 * serve both captcha downloads and queries. Each result is saved to the history database, and the
 * list is then reloaded from it.
 */
package com.jalrivia.android.parceltracker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.jalrivia.android.packagetracker.R;
import com.jalrivia.android.parceltracker.company.NullCompany;

import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * The main screen: a tracking number, its courier, a post code and captcha where the courier asks
 * for them, an item name, the Track button, the result page and the history of earlier queries.
 */
public class MainActivity extends Activity implements ProgressDisplay {

    private ShippingCompanyRepository repository;
    private TrackingNumberHistoryDBHelper dbHelper;
    /**
     * Built on the same client as the queries.
     */
    private CourierStatus courierStatus;
    /**
     * Shared by every query and captcha fetch, so a courier's session cookie carries over.
     */
    private HttpClient httpClient;
    private HttpContext httpContext;
    private TrackingNumberHistoryListAdapter historyAdapter;
    private EditText trackingNumber, postCode, itemName, captchaAnswer;
    private Spinner courierSpinner;
    private TextView helpText, courierStatusText, resultMessage;
    private ImageView captchaImage;
    private Button trackButton;
    private ProgressBar progress;
    private WebView resultWebView;
    /**
     * Post code and item name of the last query started; couriers read the post code off the UI
     * thread.
     */
    private volatile String queryPostCode = "";
    private String queryItemName = "";
    /**
     * Theme and language the screen was built with; a change made in settings rebuilds it.
     */
    private String theme, language;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme and language are applied before super.onCreate and setContentView, so the inflated
        // views already use them.
        ShipmentTrackingApplication.setTheme(this);
        ShipmentTrackingApplication.setLanguage(this);
        super.onCreate(savedInstanceState);
        // Kept for onRestart, which compares them with the current settings.
        theme = ShipmentTrackingApplication.getSelectedTheme();
        language = ShipmentTrackingApplication.getLanguageForDisplay();
        setContentView(R.layout.activity_main);
        trackingNumber = findViewById(R.id.trackingNumber);
        courierSpinner = findViewById(R.id.courierSpinner);
        helpText = findViewById(R.id.helpText);
        courierStatusText = findViewById(R.id.courierStatus);
        postCode = findViewById(R.id.postCode);
        itemName = findViewById(R.id.itemName);
        captchaImage = findViewById(R.id.captchaImage);
        captchaAnswer = findViewById(R.id.captchaAnswer);
        trackButton = findViewById(R.id.trackButton);
        progress = findViewById(R.id.progress);
        resultMessage = findViewById(R.id.resultMessage);
        resultWebView = findViewById(R.id.resultWebView);
        ListView historyList = findViewById(R.id.historyList);

        httpClient = ShipmentTrackingApplication.newHttpClient();
        httpContext = new BasicHttpContext();
        // Each screen instance gets its own cookie store, so a recreated screen starts with no
        // cookies.
        httpContext.setAttribute(ClientContext.COOKIE_STORE, new BasicCookieStore());

        repository = new ShippingCompanyRepository();
        dbHelper = new TrackingNumberHistoryDBHelper(this);
        courierStatus = new CourierStatus(httpClient);

        courierSpinner.setAdapter(new ShippingCompanySpinnerAdapter(courierSpinner, this, repository.getAllShippingCompanies()));
        courierSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Runs on every selection, including selections made in code through setSelection
                // when they change the position.
                courierSelected();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        trackingNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit matches the trimmed text again. The first matching courier is
                // selected; with no match, the current selection stays.
                List<ShippingCompany> matches = repository.getMatchingCompanies(s.toString().trim());
                if (!matches.isEmpty()) {
                    courierSpinner.setSelection(repository.getIndexOfShippingCompany(matches.get(0)));
                }
            }
        });
        trackButton.setOnClickListener(v -> track());

        historyAdapter = new TrackingNumberHistoryListAdapter(repository, this, dbHelper.getAllTrackingNumbers(), dbHelper);
        historyList.setAdapter(historyAdapter);
        // A history row refills the number, item name and post code, then selects the stored
        // courier. When that changes the position, courierSelected refreshes the help text and the
        // captcha.
        historyList.setOnItemClickListener((parent, view, position, id) -> {
            TrackingNumberHistory history = historyAdapter.getItem(position);
            trackingNumber.setText(history.trackingNumber);
            itemName.setText(history.getItemName());
            postCode.setText(history.getPostCode());
            courierSpinner.setSelection(repository.getIndexOfShippingCompany(repository.getShippingCompanyById(history.shippingCompany)));
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Settings are changed in another activity, so on return a changed theme or language
        // rebuilds the screen with the new values.
        if (!theme.equals(ShipmentTrackingApplication.getSelectedTheme()) || !language.equals(ShipmentTrackingApplication.getLanguageForDisplay())) {
            recreate();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item is handled here; any other item goes to the default handling.
        if (item.getItemId() != R.id.settings) {
            return super.onOptionsItemSelected(item);
        }
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
    }

    private ShippingCompany selectedCompany() {
        return (ShippingCompany) courierSpinner.getSelectedItem();
    }

    private void courierSelected() {
        ShippingCompany company = selectedCompany();
        helpText.setText(company.getHelpText(getResources()));
        courierStatusText.setText(courierStatus.getStatusForCourier(company.getId()));
        // Only NOT_REQUIRED hides the field. Any other requirement shows it, but track insists on
        // a value only for REQUIRED.
        postCode.setVisibility(company.isPostalCodeRequired() == ShippingCompany.PostCodeRequirement.NOT_REQUIRED ? View.GONE : View.VISIBLE);
        // The courier gets the trimmed number typed so far; a null URL leaves the captcha cleared
        // and hidden.
        updateCaptchaURL(company.getCaptchaURL(trackingNumber.getText().toString().trim(), this));
    }

    /**
     * An empty number, no courier, or an empty post code the courier requires gets an error and
     * starts nothing.
     */
    private void track() {
        // The checks run in this order, and only the first failure is reported: an empty number,
        // then the placeholder courier, then a missing required post code.
        String number = trackingNumber.getText().toString().trim();
        ShippingCompany company = selectedCompany();
        if (number.isEmpty()) {
            trackingNumber.setError(getString(R.string.enter_tracking_number));
        } else if (company == NullCompany.INSTANCE) {
            resultMessage.setText(R.string.choose_courier);
        } else if (company.isPostalCodeRequired() == ShippingCompany.PostCodeRequirement.REQUIRED && postCode.getText().toString().trim().isEmpty()) {
            postCode.setError(getString(R.string.enter_post_code));
        } else {
            // Taken from the fields now, so edits made while the query runs change neither what
            // getPostCode returns nor what setQueryResult saves.
            queryPostCode = postCode.getText().toString().trim();
            queryItemName = itemName.getText().toString().trim();
            // Clears the message of any earlier query or failed check.
            resultMessage.setText("");
            try {
                // The returned response is not used; results come back through the ProgressDisplay
                // callbacks. The captcha answer is passed even when the captcha is hidden, and is
                // then empty.
                company.track(number, captchaAnswer.getText().toString().trim(), httpClient, httpContext, this);
            } catch (TrackingException e) {
                // A TrackingException thrown from track shows its message in place of a result.
                resultMessage.setText(e.getMessage());
            }
        }
    }

    /**
     * Both analytics methods send through the application's default tracker.
     */
    @Override
    public void sendEventToAnalytics(String category, String action, String label, long value) {
        ((ShipmentTrackingApplication) getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build());
    }

    @Override
    public void sendExceptionToAnalytics(Exception e, Boolean fatal) {
        ((ShipmentTrackingApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder().setDescription(String.valueOf(e)).setFatal(fatal).build());
    }

    /**
     * Shows the result page, or the status message of a result without one, and saves the query
     * in the history.
     */
    @Override
    public void setQueryResult(QueryResult result) {
        // A null result loads an empty page, which clears the previous one, and shows the failure
        // message without touching the history.
        String html = result == null ? null : result.htmlResult;
        // Relative links in the page resolve against the app's assets.
        resultWebView.loadDataWithBaseURL("file:///android_asset/", html == null ? "" : html, "text/html", "utf-8", null);
        if (result == null) {
            resultMessage.setText(R.string.query_failed);
            return;
        }
        // A result without a page shows its history status as the message instead.
        resultMessage.setText(html == null ? result.trackingNumberHistory.status : "");
        // The history takes the item name and post code of the query, not the current text of the
        // fields.
        result.trackingNumberHistory.setItemName(queryItemName);
        result.trackingNumberHistory.setPostCode(queryPostCode);
        // The row is saved first, then the list is rebuilt from the whole table, so both an
        // updated row and a new one appear.
        dbHelper.updateOrAddTrackingNumberHistory(result.trackingNumberHistory);
        historyAdapter.clear();
        historyAdapter.addAll(dbHelper.getAllTrackingNumbers());
    }

    @Override
    public void startProgress() {
        progress.setVisibility(View.VISIBLE);
        // Disabling Track keeps a second query from starting while this one, or a captcha
        // download, runs.
        trackButton.setEnabled(false);
    }

    @Override
    public void stopProgress(QueryResult queryResult) {
        // The result itself is handled by setQueryResult; this only restores the controls.
        progress.setVisibility(View.GONE);
        trackButton.setEnabled(true);
    }

    /**
     * Loads the captcha image with the screen's client and context, so it belongs to the same
     * session as the query; null hides the captcha.
     */
    @Override
    public void updateCaptchaURL(final String url) {
        // Hidden and cleared before any download, so an old captcha and its answer never stay on
        // screen for a new courier or number.
        captchaImage.setVisibility(View.GONE);
        captchaAnswer.setVisibility(View.GONE);
        captchaAnswer.setText("");
        if (url == null) {
            return;
        }
        // The download runs off the UI thread, while onPreExecute and onPostExecute run on it, so
        // Track stays disabled for the whole fetch.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected void onPreExecute() {
                startProgress();
            }

            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    // decodeByteArray returns null for data that is not an image, which takes the
                    // same path as a failed download.
                    byte[] image = EntityUtils.toByteArray(TrackingAsyncTask.getPage(httpClient, httpContext, url).getEntity());
                    return BitmapFactory.decodeByteArray(image, 0, image.length);
                } catch (Exception e) {
                    // Any exception is reported as non-fatal and leaves the captcha hidden.
                    sendExceptionToAnalytics(e, false);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                stopProgress(null);
                if (bitmap == null) {
                    // Only a message is shown, and the captcha stays hidden.
                    resultMessage.setText(R.string.captcha_resmi_indirilemiyor);
                } else {
                    captchaImage.setImageBitmap(bitmap);
                    captchaImage.setVisibility(View.VISIBLE);
                    captchaAnswer.setVisibility(View.VISIBLE);
                }
            }
        }.execute();
    }

    @Override
    public String getPostCode() {
        // Returns the post code of the last query started, not the current text of the field.
        return queryPostCode;
    }

    @Override
    public HttpContext getHttpContext() {
        // The same client and context as the captcha download, so a courier that uses them carries
        // on the captcha's cookies.
        return httpContext;
    }

    @Override
    public HttpClient getHttpClient() {
        return httpClient;
    }
}
