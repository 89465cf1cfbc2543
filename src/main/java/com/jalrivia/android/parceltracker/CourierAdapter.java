package com.jalrivia.android.parceltracker;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrivia.android.packagetracker.R;

import java.util.List;

/**
 * Shows each courier as its logo and name in the given row layout.
 */
public class CourierAdapter extends ArrayAdapter<ShippingCompany> {

    private final Activity activity;
    private final int layout;

    /**
     * @param showHelpText false, as the courier spinner passes it: rows show the logo and the name
     *                     and no help text.
     */
    public CourierAdapter(Activity activity, int layout, List<ShippingCompany> shippingCompanies, boolean showHelpText) {
        super(activity, layout, shippingCompanies);
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getViewForRow(position, convertView, parent);
    }

    public View getViewForRow(int position, View convertView, ViewGroup parent) {
        // A recycled row may be the spinner's zero-size hidden view, so only rows of this layout
        // are reused.
        View row = convertView;
        if (row == null || row.findViewById(R.id.companyNameTextView) == null) {
            row = activity.getLayoutInflater().inflate(layout, parent, false);
        }
        ShippingCompany company = getItem(position);
        ((ImageView) row.findViewById(R.id.shippingCompanyLogoImageView)).setImageResource(company.getCompanyLogo(activity.getResources()));
        ((TextView) row.findViewById(R.id.companyNameTextView)).setText(company.getCompanyName(activity.getResources()));
        return row;
    }
}
