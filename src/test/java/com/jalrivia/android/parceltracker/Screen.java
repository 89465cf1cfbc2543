package com.jalrivia.android.parceltracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalrivia.android.packagetracker.R;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.jsoup.Jsoup;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Drives the main screen as a person would: types the input, answers a captcha, presses Track and
 * waits for the result. Used by the tests and the Launcher.
 */
public final class Screen {

    static {
        // A phone calls the courier spinner's listener once, after layout. Robolectric also calls
        // it at once from setSelection unless told not to, and the screen would then start a
        // second captcha load whose end the driver can't tell from the first one's.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    private final MainActivity activity;

    public Screen(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Runs the main looper, moving its clock on by a frame or so, so that layout and the spinner's
     * selection callback run too.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the main looper until the condition holds, for up to about 60 seconds.
     */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /**
     * Types the number, selects the courier when an id is given, types the post code and item name,
     * answers the screen's captcha or the courier's own captcha dialog, presses Track and waits
     * until the query has ended. Any argument but the number may be null.
     */
    public void track(String number, Integer courierId, String postCode, String itemName, final String captcha) throws InterruptedException {
        // Each courier selected may load a captcha image first; one load ends before the next.
        type(R.id.trackingNumber, number);
        waitWhileBusy(captcha);
        if (courierId != null) {
            select(courierId);
            waitWhileBusy(captcha);
        }
        type(R.id.postCode, postCode);
        type(R.id.itemName, itemName);
        type(R.id.captchaAnswer, captcha);
        activity.findViewById(R.id.trackButton).performClick();
        waitWhileBusy(captcha);
    }

    public void select(int courierId) {
        Spinner spinner = activity.findViewById(R.id.courierSpinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((ShippingCompany) spinner.getItemAtPosition(i)).getId() == courierId) {
                spinner.setSelection(i);
            }
        }
        idle();
    }

    private void type(int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text == null ? "" : text);
        idle();
    }

    private void waitWhileBusy(final String captcha) throws InterruptedException {
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                ((EditText) dialog.findViewById(R.id.captchaText)).setText(captcha == null ? "" : captcha);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                idle();
            }
            // Laid out, the spinner has handed its selection to the screen's callback, which
            // shows the progress of the captcha load it starts.
            return !activity.findViewById(R.id.courierSpinner).isLayoutRequested()
                    && activity.findViewById(R.id.progress).getVisibility() == View.GONE;
        });
    }

    /**
     * The result page's HTML, "" when none is shown.
     */
    public String pageHtml() {
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) activity.findViewById(R.id.resultWebView)).getLastLoadDataWithBaseURL();
        return page == null ? "" : page.data;
    }

    public String pageText() {
        return Jsoup.parse(pageHtml()).text();
    }

    public String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
