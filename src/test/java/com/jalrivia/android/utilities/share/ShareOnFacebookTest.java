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
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
    }

    /**
     * The prompt shows when a draw seeded with the time in ms gives 1, so this asks until a call
     * drew 1 (or the prompt showed): a prompt still hidden then was held back by the preference.
     */
    static AlertDialog ask(ShareOnFacebook share) throws InterruptedException {
        for (int i = 0; i < 20000 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            long now = System.currentTimeMillis();
            share.showShareDialogIfNecessary();
            if (now == System.currentTimeMillis() && new Random(now).nextInt(2) == 1) {
                break;
            }
            Thread.sleep(1);
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(int button) throws InterruptedException {
        installShareTarget();
        ask(share).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noShareTargetShowsNothing() throws InterruptedException {
        assertNull(ask(share));
    }

    @Test
    public void okStoresSharedAndStartsTheShare() throws InterruptedException {
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(share.isShared());
        assertEquals("com.facebook.katana", shadowOf(activity).getNextStartedActivity().getPackage());
    }

    @Test
    public void neverStopsTheAsking() throws InterruptedException {
        click(AlertDialog.BUTTON_NEGATIVE);
        ShadowAlertDialog.reset();
        assertNull(ask(share));
        assertFalse(share.isShared());
    }
}
