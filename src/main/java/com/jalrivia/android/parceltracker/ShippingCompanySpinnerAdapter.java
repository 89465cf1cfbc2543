package com.jalrivia.android.parceltracker;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.jalrivia.android.packagetracker.R;

import java.util.List;

/**
 * Spinner adapter whose drop-down list hides row 0 and the currently selected row.
 */
public class ShippingCompanySpinnerAdapter extends CourierAdapter {

    private final Spinner spinner;
    private final LinearLayout hiddenView;

    public ShippingCompanySpinnerAdapter(Spinner spinner, Activity activity, List<ShippingCompany> shippingCompanies){
        super(activity, R.layout.company_spinner_layout, shippingCompanies, false);
        this.spinner = spinner;
        hiddenView = newHiddenView();
    }

    /**
     * Row 0 returns its zero-size view and the selected row a new one, instead of a recycled row,
     * so nothing is drawn for them and no view stands in two rows at once.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return position==0 ? hiddenView : (spinner.getSelectedItemPosition()==position ? newHiddenView() : getViewForRow(position, convertView, parent ));
    }

    private LinearLayout newHiddenView() {
        LinearLayout view = new LinearLayout(getContext());
        view.setLayoutParams(new AbsListView.LayoutParams(0, 0));
        return view;
    }

}
