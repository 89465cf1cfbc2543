/*
 * Placeholder company exposed as one shared instance. Its getters return null or generic
 * resources, it reports a prefix match for any number, and tracking with it always throws.
 */
package com.jalrivia.android.parceltracker.company;

import android.content.res.Resources;

import com.jalrivia.android.packagetracker.R;
import com.jalrivia.android.parceltracker.AbstractShippingCompany;
import com.jalrivia.android.parceltracker.ProgressDisplay;
import com.jalrivia.android.parceltracker.TrackingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.protocol.HttpContext;

public final class NullCompany extends AbstractShippingCompany {
	/**
	 * Eagerly created singleton; with the private constructor, no other instance can be made.
	 */
	public static final NullCompany INSTANCE = new NullCompany();

	private NullCompany() {
	}

	@Override
	public HttpResponse track(String trackingNumber, String captcha, HttpClient httpClient,
			HttpContext httpContext, ProgressDisplay progressDisplay) {
		// Reaching track with this company is treated as a bug, so it fails with a
		// TrackingException instead of making a request.
		throw new TrackingException("There was an unexpected event, please report a bug");
	}

	@Override
	public String getHeaderImageName() {
		// Callers receive null from this and the other string getters and must handle it.
		return null;
	}

	@Override
	public int getCompanyLogo(Resources resource) {
		return R.drawable.track_dark;
	}

	@Override
	public String getMoreInfoLink(String trackingNumber) {
		return null;
	}

	@Override
	public int getId() {
		return 0;
	}

	@Override
	public String getCSSFileName() {
		return null;
	}

	@Override
	public String getCompanyName(Resources resources) {
		return resources.getString(R.string.kargoSirketi);
	}

	@Override
	public String getHelpText(Resources resources) {
		return null;
	}

	@Override
	public TRACKING_NUMBER_MATCH isMatch(String trackingNumber) {
		// Returns PREFIX_MATCH for every input, including an empty string.
		return TRACKING_NUMBER_MATCH.PREFIX_MATCH;
	}

	@Override
	public String getHtmlResponseEncoding() {
		return null;
	}

}
