/*
 * Now and then asks the user to share a URL through the Facebook app, and keeps the answer in
 * private shared preferences. showShareDialogIfNecessary gets the share intent from ShareHelper.
 * It calls showShareDialog only if a matching app is installed, the stored answer is neither
 * shared nor opted out, and a random draw hits. The dialog's buttons write the stored answer,
 * which later calls of showShareDialogIfNecessary and isShared read.
 */
package com.jalrivia.android.utilities.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.jalrivia.android.utilities.R;

import java.util.Random;

public class ShareOnFacebook {
	/**
	 * Only stores the settings; nothing is shown until showShareDialogIfNecessary is called.
	 */
	public ShareOnFacebook(Activity activity, boolean allowOptOut, String shareDialogTitle,
			String shareDialogDescription, String shareURL, int randomness) {
		super();
		this.activity = activity;
		this.allowOptOut = allowOptOut;
		this.shareDialogTitle = shareDialogTitle;
		this.shareDialogDescription = shareDialogDescription;
		this.shareURL = shareURL;
		this.randomness = randomness;
	}

	private final Activity activity;
	// whether the dialog offers a "never" option
	private final boolean allowOptOut;
	/*
	 * Title of the dialog
	 */
	private final String shareDialogTitle;
	private final String shareDialogDescription;
	/**
	 * Sent as the share text, with the app label as the subject.
	 */
	private final String shareURL;

	// bound for the random draw that decides whether the dialog is shown
	private final int randomness;

	/**
	 * Preference file and key for the user's answer; the dialog buttons and both public methods
	 * read or write this one entry.
	 */
	private static final String PREFS_NAME = "ShareForPremium";
	private static final String PREF_SHARED_KEY = "SharePreference";

	// 1 is shared, 2 opted-out, -1 will be asked again

	public void showShareDialogIfNecessary() {

		Application application = activity.getApplication();
		Intent shareIntent = ShareHelper.getFacebookShareIntent(application, shareURL);

		if (shareIntent != null) {
			// Mode 0 opens a private file; a missing key reads as -1, meaning the user has not
			// answered yet.
			SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, 0);
			int sharePreference = settings.getInt(PREF_SHARED_KEY, -1);
			boolean notAsked = sharePreference != 1 && sharePreference != 2;
			if (notAsked) {
				// shown only when the draw from [0, randomness) hits 1
				int random = new Random(System.currentTimeMillis()).nextInt(randomness);
				if (random == 1) {
					showShareDialog(shareIntent);
				}
			}

		}

	}

	private void showShareDialog(final Intent shareIntent) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setTitle(shareDialogTitle);

		alertDialogBuilder.setMessage(shareDialogDescription);
		alertDialogBuilder.setPositiveButton(R.string.fb_share_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences pref = activity.getSharedPreferences(PREFS_NAME, 0);
				SharedPreferences.Editor edit = pref.edit();
				// Stored as shared before the send activity starts, so the prompt is not offered
				// again even if the user backs out of the share.
				edit.putInt(PREF_SHARED_KEY, 1);
				edit.commit();
				activity.startActivity(shareIntent);
			}
		});
		// Writes nothing, so the stored answer stays unset and a later call can show the dialog
		// again.
		alertDialogBuilder.setNeutralButton(R.string.fb_share_later, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Ask again later
			}
		});
		if (allowOptOut) {
			alertDialogBuilder.setNegativeButton(R.string.fb_share_never, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences pref = activity.getSharedPreferences(PREFS_NAME, 0);
					SharedPreferences.Editor edit = pref.edit();
					// The check treats 2 like 1, so the dialog does not return, but isShared stays
					// false.
					edit.putInt(PREF_SHARED_KEY, 2);
					edit.commit();
				}
			});
		}

		alertDialogBuilder.show();
	}

	/**
	 * True only after the user pressed the positive button; opting out or never answering gives
	 * false.
	 */
	public boolean isShared() {
		SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, 0);
		int sharePreference = settings.getInt(PREF_SHARED_KEY, -1);
		return sharePreference == 1;
	}
}
