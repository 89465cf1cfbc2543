/*
 * Reuses PostNordLogistics tracking, changing only the pattern (two capitals, nine digits, SE),
 * stylesheet, id and resources.
 */
package com.jalrivia.android.parceltracker.company;

import com.jalrivia.android.packagetracker.R;

public class SwedenPost extends PostNordLogistics {

	public SwedenPost() {
		tnPattern = "[A-Z]{2}\\d{9}SE";
		cssFileName = "sweden.css";
		id = 42;
		companyNameResourceId = R.string.sweden_post;
		helpTextResourceId = R.string.kargo_numbarasi_formati_sweden_post;
		companyLogoResourceId = R.drawable.sweedish_post;
	}
}
