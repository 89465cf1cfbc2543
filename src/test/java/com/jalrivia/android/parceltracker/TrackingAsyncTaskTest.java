/*
 * Feeds a JapanPost task a two-row table and checks that a row with fewer cells than the city
 * column needs is left out of the operations handed to Velocity.
 */
package com.jalrivia.android.parceltracker;

import static org.junit.Assert.assertEquals;

import com.jalrivia.android.parceltracker.company.JapanPost;

import java.util.List;

import org.apache.http.HttpResponse;
import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackingAsyncTaskTest {

    @Test
    public void tableRowsTooShortForTheCityColumnAreSkipped() {
        // performRequest is overridden to return null; only addToVelocityContext is exercised.
        TrackingAsyncTask task = new TrackingAsyncTask(new JapanPost(), "EJ123456789JP", null) {
            @Override
            protected HttpResponse performRequest() {
                return null;
            }
        };
        // JapanPost's columns: date, operation, more info, location, city; the second row has no city.
        task.addToVelocityContext(Jsoup.parse("<table><tr><td>2026-12-02</td><td>Arrived</td><td></td><td>Osaka</td><td>Osaka-fu</td></tr>"
                + "<tr><td>2026-12-01</td><td>Posted</td><td></td><td>Tokyo</td></tr></table>").select("tr"), 0, 0, -1, 1, 2, 3, 4);
        List<ShipmentOperation> operations = (List<ShipmentOperation>) task.velocityContext.get("operations");
        assertEquals(1, operations.size());
        // The kept row's location joins the city cell and the location cell as city / location.
        assertEquals("Osaka-fu / Osaka", operations.get(0).getLocation());
    }
}
