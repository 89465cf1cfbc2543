/*
 * Checks what the Application sets up at start: Velocity is initialised, sends its log lines to
 * the Android log under the tag Velocity and renders templates, and a start of
 * BackgroundRefreshService is requested with the refresh-parcels action.
 */
package com.jalrivia.android.parceltracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.jalrivia.android.parceltracker.backgroundrefresh.BackgroundRefreshService;

import java.io.StringWriter;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.runtime.RuntimeSingleton;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ShipmentTrackingApplicationTest {

    @Test
    public void startsVelocityAndRequestsTheRefreshService() {
        ShipmentTrackingApplication application = (ShipmentTrackingApplication) RuntimeEnvironment.getApplication();
        // Velocity is initialised, logs through VelocityLogger and renders.
        assertTrue(RuntimeSingleton.isInitialized());
        // A warning logged through Velocity's runtime log must be the first entry under the
        // Velocity tag.
        RuntimeSingleton.getLog().warn("probe");
        assertEquals("probe", ShadowLog.getLogsForTag("Velocity").get(0).msg);
        VelocityContext context = new VelocityContext();
        context.put("n", "AB1");
        StringWriter out = new StringWriter();
        Velocity.evaluate(context, out, "test", "No $n");
        assertEquals("No AB1", out.toString());

        // getNextStartedService returns the earliest service start the Application requested, or
        // null if there was none.
        Intent started = Shadows.shadowOf(application).getNextStartedService();
        assertNotNull(started);
        assertEquals(BackgroundRefreshService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.jalrivia.parceltracker.refresh-parcels", started.getAction());
    }
}
