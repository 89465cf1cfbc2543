/*
 * Builds a plain-text ACTION_SEND intent aimed at the first installed activity whose package or
 * activity name contains a given fragment, or returns null when none does. getFacebookShareIntent
 * calls it with the Facebook app's package, passing the app's own label as the subject and the URL
 * as the text.
 */
package com.jalrivia.android.utilities.share;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;
import java.util.Locale;

public class ShareHelper {
	private static final String PACKAGE_PREFIX_FACEBOOK = "com.facebook.katana";

	public static Intent getShareIntent(Application application, String matchPackageName,
			String subject, String sharedText) {
		String matchName = matchPackageName;
		// match against both the package name and the activity name
		Intent shareSelectionIntent = new Intent(Intent.ACTION_SEND);
		shareSelectionIntent.setType("text/plain");

		PackageManager pm = application.getPackageManager();
		// Flags 0 lists every activity that can take a text/plain send; an empty list leaves the
		// result null.
		List<ResolveInfo> shareItems = pm.queryIntentActivities(shareSelectionIntent, 0);
		Intent shareIntent = null;
		if (!shareItems.isEmpty()) {
			boolean gotFBApp = false;
			for (ResolveInfo sharedItem : shareItems) {
				// Only the installed names are lowercased before the contains check, so the
				// fragment matches only when it is given in lowercase.
				if ((sharedItem.activityInfo.packageName.toLowerCase(Locale.ENGLISH).contains(matchPackageName))
						|| (sharedItem.activityInfo.name.toLowerCase(Locale.ENGLISH).contains(matchName))) {
					shareIntent = shareSelectionIntent;
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
					shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
					// The first match in list order wins, and the send is then limited to that
					// app's package.
					shareIntent.setPackage(sharedItem.activityInfo.packageName);
					gotFBApp = true;
					break;// We found the app we were looking for
				}
			}
			if (!gotFBApp) {
				// No matching app is installed.
				shareIntent = null;
			}
		}
		return shareIntent;
	}

	public static String getApplicationName(Application application) {
		// Resolves the manifest label through its resource id, so the label must be a string
		// resource.
		int stringId = application.getApplicationInfo().labelRes;
		return application.getString(stringId);
	}

	public static Intent getFacebookShareIntent(Application application, String shareURL) {
		Intent shareFacebookIntent = getShareIntent(application, PACKAGE_PREFIX_FACEBOOK,
				getApplicationName(application), shareURL);

		return shareFacebookIntent;
	}

}
