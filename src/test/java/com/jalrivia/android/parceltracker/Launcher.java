/*
 * Drives one tracking query through the main screen from system properties and prints what a
 * person would read: the selected courier's name, any non-empty notice or result message, field
 * errors, each table row and paragraph of the result page, and every history entry with its
 * status. Only tn is required; the run fails at once without it.
 */
package com.jalrivia.android.parceltracker;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowWebView;

import standin.StandInServer;

/**
 * Runs the app as a phone would: builds the Application and the main screen, types the input
 * given as system properties, presses Track, waits for the result and prints what the screen
 * shows. Not a test, so surefire's default run skips it:
 * mvn -B -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false -Dtn=NUMBER
 * [-Dcourier=ID] [-Dpostcode=CODE] [-Ditem=NAME] [-Dcaptcha=ANSWER]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        StandInServer.start();
        String number = System.getProperty("tn");
        assertNotNull("-Dtn=<tracking number> is required", number);
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        String courierId = System.getProperty("courier");
        // A missing courier property becomes a null id, so Screen leaves the spinner as typing the
        // number left it.
        new Screen(screen).track(number, courierId == null ? null : Integer.valueOf(courierId), System.getProperty("postcode"),
                System.getProperty("item"), System.getProperty("captcha"));
        Spinner courier = screen.findViewById(R.id.courierSpinner);
        // The spinner's items are ShippingCompany objects, whose name is read through the screen's
        // resources.
        System.out.println("Courier: " + ((ShippingCompany) courier.getSelectedItem()).getCompanyName(screen.getResources()));
        for (int id : new int[]{R.id.courierStatus, R.id.resultMessage}) {
            CharSequence text = ((TextView) screen.findViewById(id)).getText();
            if (text.length() > 0) {
                System.out.println("Message: " + text);
            }
        }
        for (int id : new int[]{R.id.trackingNumber, R.id.postCode}) {
            // getError is null on a field with no error set, so only fields that carry one are
            // printed.
            CharSequence error = ((EditText) screen.findViewById(id)).getError();
            if (error != null) {
                System.out.println("Error: " + error);
            }
        }
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) screen.findViewById(R.id.resultWebView)).getLastLoadDataWithBaseURL();
        // page is null when no HTML was loaded into the WebView, as after a refusal.
        if (page != null) {
            for (Element row : Jsoup.parse(page.data).select("tr, p")) {
                System.out.println("Page: " + row.text());
            }
        }
        ListView history = screen.findViewById(R.id.historyList);
        for (int i = 0; i < history.getCount(); i++) {
            // Each row view is built from the adapter, so entries print whether or not the list
            // has laid them out.
            View row = history.getAdapter().getView(i, null, history);
            System.out.println("History: " + ((TextView) row.findViewById(R.id.trackingNumberHistoryTextView)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.trackingNumberHistoryStatusTextView)).getText());
        }
    }
}
