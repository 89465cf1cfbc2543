package com.jalrivia.android.parceltracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalrivia.android.packagetracker.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.Shipment;
import standin.StandInServer;
import standin.Store;

/**
 * Tracks every test row of the courier stand-in's store through the main screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CourierTrackingTest {

    private final String courier;
    private final String number;

    public CourierTrackingTest(String courier, String number) {
        this.courier = courier;
        this.number = number;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0} {1}")
    public static List<Object[]> rows() throws Exception {
        List<Object[]> rows = new ArrayList<>();
        for (Shipment shipment : Store.load(new File("stubs/data")).all()) {
            if (shipment.expect != null) {
                rows.add(new Object[]{shipment.courier, shipment.number});
            }
        }
        return rows;
    }

    @Test
    public void showsTheCouriersResultAndSavesIt() throws Exception {
        Shipment shipment = StandInServer.start().find(number, courier);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShippingCompany company = null;
        // The row's courier must equal a company class's simple name; a later match replaces an
        // earlier one.
        for (ShippingCompany candidate : new ShippingCompanyRepository().getAllShippingCompanies()) {
            if (candidate.getClass().getSimpleName().equals(courier)) {
                company = candidate;
            }
        }
        Screen screen = new Screen(activity);
        // The courier is selected by the company's id, and the captcha is null when expect has
        // none.
        screen.track(shipment.number, company.getId(), shipment.postCode, null, shipment.expect.optString("captcha", null));
        String page = screen.pageText();
        JSONArray texts = shipment.expect.getJSONArray("texts");
        for (int i = 0; i < texts.length(); i++) {
            // The failure message adds the page and the result message, so a miss shows what the
            // screen did display.
            assertTrue(texts.getString(i) + " in: " + page + screen.text(R.id.resultMessage), page.contains(texts.getString(i)));
        }
        // Text that must not stand in the page's HTML, such as a broken map link.
        JSONArray absent = shipment.expect.optJSONArray("absent");
        for (int i = 0; absent != null && i < absent.length(); i++) {
            assertFalse(screen.pageHtml().contains(absent.getString(i)));
        }
        TrackingNumberHistory saved = new TrackingNumberHistoryDBHelper(RuntimeEnvironment.getApplication()).getTrackingNumberHistory(shipment.number);
        assertEquals(shipment.expect.getString("status"), saved.status);
        assertEquals(company.getId(), saved.shippingCompany);
    }
}
