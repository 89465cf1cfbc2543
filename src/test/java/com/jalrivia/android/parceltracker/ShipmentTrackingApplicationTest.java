package com.jalrivia.android.parceltracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;


import com.jalrivia.android.parceltracker.backgroundrefresh.BackgroundRefreshService;

import org.apache.velocity.app.Velocity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ShipmentTrackingApplicationTest {

    @Test
    public void startsVelocityAndRequestsTheRefreshService() {
        ShipmentTrackingApplication application = (ShipmentTrackingApplication) RuntimeEnvironment.getApplication();
        assertTrue(Velocity.resourceExists("result_display_template.vm") || Velocity.getProperty("runtime.log.logsystem.class") != null);
        Intent started = Shadows.shadowOf(application).getNextStartedService();
        assertNotNull(started);
        assertEquals(BackgroundRefreshService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.jalrivia.parceltracker.refresh-parcels", started.getAction());
    }
}
