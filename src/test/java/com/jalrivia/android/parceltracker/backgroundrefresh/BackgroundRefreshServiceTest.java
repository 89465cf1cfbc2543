package com.jalrivia.android.parceltracker.backgroundrefresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.jalrivia.android.packagetracker.R;
import com.jalrivia.android.parceltracker.Screen;
import com.jalrivia.android.parceltracker.TrackingNumberHistory;
import com.jalrivia.android.parceltracker.TrackingNumberHistoryDBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.Shipment;
import standin.StandInServer;
import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class BackgroundRefreshServiceTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));

    private void startWithRefresh(boolean enabled) throws InterruptedException {
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putBoolean(application.getString(R.string.pref_background_refresh), enabled).commit();
        Intent intent = new Intent(application, BackgroundRefreshService.class).setAction("com.jalrivia.parceltracker.refresh-parcels");
        // startCommand(0, 1) delivers the intent with no flags and start id 1, as a real start
        // would.
        BackgroundRefreshService service = Robolectric.buildService(BackgroundRefreshService.class, intent).create().startCommand(0, 1).get();
        // The assertions need the pass to be over, and the service stopping itself marks that; a
        // false from Screen.waitFor fails the test instead of letting it check a half-done pass.
        assertTrue(Screen.waitFor(() -> shadowOf(service).isStoppedBySelf()));
    }

    @Test
    public void schedulesTheRefreshWhenOnAndCancelsItWhenOff() throws InterruptedException {
        startWithRefresh(true);
        // The repeating alarm must be three hours apart, 3 × 3,600,000 = 10,800,000 ms.
        assertEquals(AlarmManager.INTERVAL_HOUR * 3, alarms.peekNextScheduledAlarm().interval);

        TrackingNumberHistoryDBHelper db = new TrackingNumberHistoryDBHelper(application);
        // The row gets query time 1 and signature "In transit:::", so any rewrite of it during the
        // pass with refresh off would show up below.
        db.updateOrAddTrackingNumberHistory(new TrackingNumberHistory(9, "1234567890", "In transit", 1L, "Shoes", "", "", 0L, true, "In transit:::"));
        startWithRefresh(false);
        // Null means that turning refresh off left no alarm scheduled.
        assertNull(alarms.peekNextScheduledAlarm());
        TrackingNumberHistory row = db.getTrackingNumberHistory("1234567890");
        assertEquals(1L, row.queryDateTime);
        assertEquals("In transit:::", row.getSignature());
    }

    @Test
    public void storesAndNotifiesOnlyTheShipmentThatChanged() throws Exception {
        // The server starts once per process, so this store is shared with any other test in the
        // run, and events added to it stay.
        Store store = StandInServer.start();
        TrackingNumberHistoryDBHelper db = new TrackingNumberHistoryDBHelper(application);
        for (String number : new String[]{"12345678902", "12345678903"}) {
            // Both rows start with an empty status and a null signature, and the two notifications
            // expected after the first pass rely on that.
            db.updateOrAddTrackingNumberHistory(new TrackingNumberHistory(79, number, "", 1L, "Parcel " + number, "", "", 0L, true, null));
        }
        startWithRefresh(true);
        NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(notificationManager).size());
        // Clearing here makes the next count cover only the second pass.
        notificationManager.cancelAll();
        ShadowNotificationManager notifications = shadowOf(notificationManager);
        // Kept so the last check can show that the second pass did not rewrite the row of the
        // shipment that did not change.
        long unchangedQuery = db.getTrackingNumberHistory("12345678903").queryDateTime;

        // addEvent puts this event first and makes it the shipment's status, so only this number
        // changes between the passes.
        store.find("12345678902", "BlueDart").addEvent(new Shipment.Event("04 Dec 2026", "09:00", "Arrived at Delhi hub", "Delhi", ""));
        startWithRefresh(true);
        assertEquals(1, notifications.size());
        // Notifications are looked up by the tracking number's hashCode, so each shipment has its
        // own id.
        Notification notification = notifications.getNotification("12345678902".hashCode());
        assertEquals("Parcel 12345678902", shadowOf(notification).getContentTitle());
        assertEquals("Arrived at Delhi hub", shadowOf(notification).getContentText());
        assertEquals("Arrived at Delhi hub", db.getTrackingNumberHistory("12345678902").status);
        assertEquals(unchangedQuery, db.getTrackingNumberHistory("12345678903").queryDateTime);
    }
}
