package com.jalrivia.android.parceltracker;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalrivia.android.packagetracker.R;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs the app as a phone would: builds the Application and the main screen, types the input
 * given as system properties, presses Track, waits for the result and prints what the screen
 * shows. Not a test, so surefire's default run skips it:
 * mvn -B -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false -Dtn=NUMBER
 * [-Dcourier=ID] [-Dpostcode=CODE] [-Ditem=NAME] [-Dcaptcha=ANSWER]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    private static final String CAPTCHA = System.getProperty("captcha", "");

    @Test
    public void run() throws InterruptedException {
        // Courier stand-in: a later change starts it here.

        String number = System.getProperty("tn");
        assertNotNull("-Dtn=<tracking number> is required", number);
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(screen, R.id.trackingNumber, number);
        Spinner courier = screen.findViewById(R.id.courierSpinner);
        for (int i = 0; i < courier.getCount(); i++) {
            if (String.valueOf(((ShippingCompany) courier.getItemAtPosition(i)).getId()).equals(System.getProperty("courier"))) {
                courier.setSelection(i);
            }
        }
        type(screen, R.id.postCode, System.getProperty("postcode", ""));
        type(screen, R.id.itemName, System.getProperty("item", ""));
        // A courier that asked for a captcha is loading its image.
        waitWhileBusy(screen);
        type(screen, R.id.captchaAnswer, CAPTCHA);
        screen.findViewById(R.id.trackButton).performClick();
        waitWhileBusy(screen);

        System.out.println("Courier: " + ((ShippingCompany) courier.getSelectedItem()).getCompanyName(screen.getResources()));
        for (int id : new int[]{R.id.courierStatus, R.id.resultMessage}) {
            CharSequence text = ((TextView) screen.findViewById(id)).getText();
            if (text.length() > 0) {
                System.out.println("Message: " + text);
            }
        }
        for (int id : new int[]{R.id.trackingNumber, R.id.postCode}) {
            CharSequence error = ((EditText) screen.findViewById(id)).getError();
            if (error != null) {
                System.out.println("Error: " + error);
            }
        }
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) screen.findViewById(R.id.resultWebView)).getLastLoadDataWithBaseURL();
        if (page != null) {
            for (Element row : Jsoup.parse(page.data).select("tr, p")) {
                System.out.println("Page: " + row.text());
            }
        }
        ListView history = screen.findViewById(R.id.historyList);
        for (int i = 0; i < history.getCount(); i++) {
            View row = history.getAdapter().getView(i, null, history);
            System.out.println("History: " + ((TextView) row.findViewById(R.id.trackingNumberHistoryTextView)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.trackingNumberHistoryStatusTextView)).getText());
        }
    }

    private static void type(MainActivity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the progress indicator is gone, for up to about 60 seconds,
     * answering a courier's own captcha dialog on the way.
     */
    private static void waitWhileBusy(MainActivity screen) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                ((EditText) dialog.findViewById(R.id.captchaText)).setText(CAPTCHA);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (screen.findViewById(R.id.progress).getVisibility() == View.GONE) {
                return;
            }
            Thread.sleep(100);
        }
    }
}
