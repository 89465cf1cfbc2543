/*
 * Tests the share prompt of ShareOnFacebook under Robolectric. The prompt shows only on some
 * random draws, so ask retries until the clock's millisecond gives a draw of 1, then returns the
 * dialog or null. installShareTarget registers a Facebook package for plain-text ACTION_SEND;
 * without it, as in the first test, no prompt appears. click presses one of the prompt's buttons
 * and drains the main looper, so work posted by the click is done before the assertions.
 */
package com.jalrivia.android.utilities.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareOnFacebookTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final ShareOnFacebook share = new ShareOnFacebook(activity, true, "title", "description", "http://example.invalid", 2);

    static void installShareTarget() {
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "com.facebook.katana";
        target.activityInfo.name = "com.facebook.katana.ShareActivity";
        // Only an intent with ACTION_SEND and type text/plain resolves to this target.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
    }

    /**
     * The prompt shows when a draw seeded with the wall clock's time in ms gives 1, so this waits
     * for such a millisecond. When the clock has moved on before the draw and nothing showed,
     * the draw may have had another seed, so it asks again.
     */
    static AlertDialog ask(ShareOnFacebook share) {
        while (true) {
            long now = System.currentTimeMillis();
            // nextInt(2) gives 0 or 1, so about half of all milliseconds give a draw that shows
            // the prompt.
            if (new Random(now).nextInt(2) == 1) {
                share.showShareDialogIfNecessary();
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                if (dialog != null || System.currentTimeMillis() == now) {
                    return dialog;
                }
            }
        }
    }

    private void click(int button) {
        installShareTarget();
        ask(share).getButton(button).performClick();
        // Runs whatever the click posted to the main thread, such as starting the share activity,
        // before the test reads the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noShareTargetShowsNothing() {
        assertNull(ask(share));
    }

    @Test
    public void okStoresSharedAndStartsTheShare() {
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(share.isShared());
        // The started intent names the registered package, which shows that the share goes to that
        // target.
        assertEquals("com.facebook.katana", shadowOf(activity).getNextStartedActivity().getPackage());
    }

    @Test
    public void neverStopsTheAsking() {
        click(AlertDialog.BUTTON_NEGATIVE);
        // Clears the dialog from the click, so a null from ask below means that no new prompt was
        // shown and not that the old one was found.
        ShadowAlertDialog.reset();
        assertNull(ask(share));
        assertFalse(share.isShared());
    }
}
