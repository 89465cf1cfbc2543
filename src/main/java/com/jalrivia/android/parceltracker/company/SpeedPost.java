/*
 * Reuses SingaPost's tracking and changes only the number pattern (R, one letter, nine digits,
 * SG), stylesheet, id and resources.
 */
package com.jalrivia.android.parceltracker.company;

import com.jalrivia.android.packagetracker.R;

public class SpeedPost extends SingaPost {

	public SpeedPost(){
		tnPattern = "R[a-zA-Z]\\d{9}SG";
		cssFileName = "singapore.css";
		id = 99;
		companyNameResourceId = R.string.speed_post;
		companyLogoResourceId = R.drawable.speed_post;
		helpTextResourceId = R.string.kargo_numbarasi_formati_speed_post;
	}
}
