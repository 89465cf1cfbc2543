package com.jalrivia.android.utilities.share;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An example of calling the share prompt, under Robolectric with a Facebook share target
 * installed; it prints the prompt. Not a test, so surefire's default run skips it:
 * mvn -B -q test -Dtest=ShareExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ShareExample {

    @Test
    public void printsThePrompt() throws InterruptedException {
        ShareOnFacebookTest.installShareTarget();
        Activity activity = Robolectric.setupActivity(Activity.class);
        AlertDialog dialog = ShareOnFacebookTest.ask(new ShareOnFacebook(activity, true, "title", "description", "http://example.invalid", 2));
        System.out.println("Title: " + shadowOf(dialog).getTitle());
        System.out.println("Message: " + shadowOf(dialog).getMessage());
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
            System.out.println("Button: " + dialog.getButton(button).getText());
        }
    }
}
