package com.jalrivia.android.parceltracker.backgroundrefresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.jalrivia.android.packagetracker.R;
import com.jalrivia.android.parceltracker.TrackingNumberHistory;
import com.jalrivia.android.parceltracker.TrackingNumberHistoryDBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundRefreshServiceTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));

    private void startWithRefresh(boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putBoolean(application.getString(R.string.pref_background_refresh), enabled).commit();
        Intent intent = new Intent(application, BackgroundRefreshService.class).setAction("com.jalrivia.parceltracker.refresh-parcels");
        BackgroundRefreshService service = Robolectric.buildService(BackgroundRefreshService.class, intent).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void schedulesTheRefreshWhenOnAndCancelsItWhenOff() {
        startWithRefresh(true);
        assertEquals(AlarmManager.INTERVAL_HOUR * 3, alarms.peekNextScheduledAlarm().interval);

        TrackingNumberHistoryDBHelper db = new TrackingNumberHistoryDBHelper(application);
        db.updateOrAddTrackingNumberHistory(new TrackingNumberHistory(9, "1234567890", "In transit", 1L, "Shoes", "", "", 0L, true, "In transit:::"));
        startWithRefresh(false);
        assertNull(alarms.peekNextScheduledAlarm());
        TrackingNumberHistory row = db.getTrackingNumberHistory("1234567890");
        assertEquals(1L, row.queryDateTime);
        assertEquals("In transit:::", row.getSignature());
    }
}
