/*
 * Checks the tracking history database: one row per number with the newest query first, the oldest
 * row dropped once the table grows past a limit, the active-only list and delete, and upgrades
 * from versions 2, 3 and 4 that keep old rows readable and writable.
 */
package com.jalrivia.android.parceltracker;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackingNumberHistoryDBHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a history row for courier 22 with only number, status, query date and active set; the
     * rest are null or zero.
     */
    private static TrackingNumberHistory row(String number, String status, long queryDate, boolean active) {
        return new TrackingNumberHistory(22, number, status, queryDate, null, null, null, 0, active, null);
    }

    private static List<String> numbers(List<TrackingNumberHistory> rows) {
        List<String> numbers = new ArrayList<>();
        for (TrackingNumberHistory row : rows) {
            numbers.add(row.trackingNumber);
        }
        return numbers;
    }

    @Test
    public void keepsOneRowPerNumberNewestFirst() {
        TrackingNumberHistoryDBHelper db = new TrackingNumberHistoryDBHelper(app);
        db.updateOrAddTrackingNumberHistory(row("A", "Accepted", 1, true));
        db.updateOrAddTrackingNumberHistory(row("B", "Accepted", 2, true));
        // Writing "A" again replaces its row instead of adding one, and its newer query date moves
        // it ahead of "B".
        db.updateOrAddTrackingNumberHistory(row("A", "Delivered", 3, true));
        List<TrackingNumberHistory> all = db.getAllTrackingNumbers();
        assertEquals(Arrays.asList("A", "B"), numbers(all));
        assertEquals("Delivered", all.get(0).status);
    }

    @Test
    public void dropsTheOldestOnceMoreThan250RowsWereRead() {
        TrackingNumberHistoryDBHelper db = new TrackingNumberHistoryDBHelper(app);
        // i runs from 0 to 251, so there are 252 writes with rising query dates, which makes "0"
        // the oldest.
        for (int i = 0; i <= 251; i++) {
            db.updateOrAddTrackingNumberHistory(row(String.valueOf(i), "", i, true));
        }
        // The 252nd call read 251 rows, so "0" went; the table stays at 251 rows.
        List<TrackingNumberHistory> all = db.getAllTrackingNumbers();
        assertEquals(251, all.size());
        // Newest first, index 250 is the last of 251 rows, the oldest one left.
        assertEquals("1", all.get(250).trackingNumber);
    }

    @Test
    public void listsOnlyActiveRowsAndDeletes() {
        TrackingNumberHistoryDBHelper db = new TrackingNumberHistoryDBHelper(app);
        db.updateOrAddTrackingNumberHistory(row("A", "", 1, true));
        db.updateOrAddTrackingNumberHistory(row("B", "", 2, false));
        assertEquals(Arrays.asList("A"), numbers(db.getActiveTrackingNumbers()));
        // delete removes "A" even though the query date passed (0) differs from the stored one
        // (1).
        db.delete(row("A", "", 0, true));
        assertEquals(Arrays.asList("B"), numbers(db.getAllTrackingNumbers()));
    }

    @Test
    public void upgradesEachOlderVersionKeepingItsRows() {
        // addedColumns[0] is what version 3 added and addedColumns[1] what version 4 added, so
        // version 2 gets the base table, 3 adds item_name and 4 adds all four extra columns.
        String[] addedColumns = {", item_name TEXT", ", post_code TEXT, destination_country TEXT, shipment_date NUMBER"};
        for (int version : new int[] {2, 3, 4}) {
            // Deleting first gives each version a fresh file instead of the previous pass's
            // upgraded table.
            app.deleteDatabase(TrackingNumberHistoryDBHelper.DATABASE_NAME);
            SQLiteDatabase old = app.openOrCreateDatabase(TrackingNumberHistoryDBHelper.DATABASE_NAME, 0, null);
            String columns = "_id INTEGER PRIMARY KEY AUTOINCREMENT, tracking_number TEXT, status TEXT, query_date NUMBER, shipping_company_id NUMBER";
            for (int v = 3; v <= version; v++) {
                columns += addedColumns[v - 3];
            }
            old.execSQL("CREATE TABLE TrackingNumber(" + columns + ")");
            old.execSQL("INSERT INTO TrackingNumber (tracking_number, status, query_date, shipping_company_id) VALUES (?, ?, ?, ?)",
                    new Object[] {"OLD", "Delivered", 1, 22});
            // Stamping the old version makes the helper's first open upgrade from it.
            old.setVersion(version);
            old.close();

            TrackingNumberHistoryDBHelper db = new TrackingNumberHistoryDBHelper(app);
            assertEquals("v" + version, "Delivered", db.getAllTrackingNumbers().get(0).status);
            db.updateOrAddTrackingNumberHistory(row("NEW", "", 2, true));
            // The new row's query date 2 beats the old row's 1, so it lists first.
            assertEquals("v" + version, Arrays.asList("NEW", "OLD"), numbers(db.getAllTrackingNumbers()));
        }
    }
}
