/*
 * Binds tracking history entries to list rows that show the carrier logo, the item name or
 * tracking number, and the status, with a delete button that needs two taps. Rows are recycled
 * through a ViewHolder kept in each row's tag. The first tap arms a button by switching it to the
 * confirm label and background. The second tap deletes the entry from the database through the
 * helper and from the adapter's list. Arming one row's button disarms the one armed before it,
 * which is tracked in a field shared by all rows.
 */
package com.jalrivia.android.parceltracker;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrivia.android.packagetracker.R;

import java.util.List;

public class TrackingNumberHistoryListAdapter extends ArrayAdapter<TrackingNumberHistory> {

  /**
   * The last delete button tapped in any row. It is kept so that tapping another row's button can
   * reset this one to the delete state.
   */
  private Button previousDeleteButton = null;
  private final Activity activity;
  private final List<TrackingNumberHistory> trackingNumberHistoryList;
  private final TrackingNumberHistoryDBHelper trackingNumberHistoryDBHelper;
  private final ShippingCompanyRepository shippingCompanyRepository;

  public TrackingNumberHistoryListAdapter(
      ShippingCompanyRepository shippingCompanyRepository,
      Activity activity,
      List<TrackingNumberHistory> trackingNumberHistoryList,
      TrackingNumberHistoryDBHelper trackingNumberHistoryDBHelper) {
    // Both getView and getDropDownView inflate tracking_number_history themselves, so the layout
    // passed here does not shape the rows.
    super(
        activity,
        R.layout.company_spinner_layout,
            trackingNumberHistoryList);
    this.shippingCompanyRepository = shippingCompanyRepository;
    this.activity = activity;
    this.trackingNumberHistoryList = trackingNumberHistoryList;
    this.trackingNumberHistoryDBHelper = trackingNumberHistoryDBHelper;
  }

  /**
   * Drop-down rows reuse getView, so a spinner shows the same row, delete button included.
   */
  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    return getView(position, convertView, parent);
  }

  @Override
  public View getView(int position, final View convertView, ViewGroup parent) {
    View row = convertView;
    // Only a newly inflated row looks up its child views. A recycled row already carries its
    // ViewHolder.
    if (convertView == null) {
      LayoutInflater inflater = activity.getLayoutInflater();
      row = inflater.inflate(R.layout.tracking_number_history, parent, false);
      ImageView companyLogoImage =
          (ImageView) row.findViewById(R.id.shippingCompanyLogoImageView);
      TextView itemNameTextView = (TextView) row.findViewById(R.id.trackingNumberHistoryTextView);
      TextView statusTextView =
              (TextView) row.findViewById(R.id.trackingNumberHistoryStatusTextView);
      Button historyDeleteButton = (Button) row.findViewById(R.id.historyDelete);
      ViewHolder viewHolder = new ViewHolder();
      viewHolder.companyLogo = companyLogoImage;
      viewHolder.trackingNumber = itemNameTextView;
      viewHolder.trackingNumberStatus= statusTextView;
      viewHolder.historyDelete = historyDeleteButton;
      row.setTag(viewHolder);
    }
    ViewHolder viewHolder = (ViewHolder) row.getTag();

    final TrackingNumberHistory trackingNumberHistory = trackingNumberHistoryList.get(position);
    String itemName = trackingNumberHistory.getItemName();
    // A null or blank item name, such as "  ", falls back to the tracking number.
    if(itemName==null || itemName.trim().length() == 0) {
      itemName = trackingNumberHistory.trackingNumber;
    }
    viewHolder.trackingNumber.setText(itemName);
    viewHolder.trackingNumberStatus.setText(trackingNumberHistory.status);
    // The stored carrier id selects the carrier whose logo resource is shown.
    ShippingCompany shippingCompById =
            shippingCompanyRepository.getShippingCompanyById(trackingNumberHistory.shippingCompany);
    viewHolder.companyLogo.setImageResource(
        shippingCompById.getCompanyLogo(activity.getResources()));
    // The listener is set on every bind, so a recycled button deletes the entry its row currently
    // shows, and the button starts unarmed for that entry.
    viewHolder.historyDelete.setText(R.string.delete);
    viewHolder.historyDelete.setBackgroundResource(R.drawable.delete_button_background);
    viewHolder.historyDelete.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        final Button deleteButton =  (Button)v;
        // Tapping the same armed button again skips this reset, so the text check below sees the
        // confirm label.
        if(previousDeleteButton != null && previousDeleteButton != deleteButton) {
          previousDeleteButton.setText(R.string.delete);
          previousDeleteButton.setBackgroundResource(R.drawable.delete_button_background);
        }
        previousDeleteButton = deleteButton;
        // Armed state is read from the button's text: if it equals the confirm string, this is the
        // second tap.
        if(deleteButton.getText().equals(TrackingNumberHistoryListAdapter.this.getContext().getResources().getText(R.string.confirm))) {
          delete(deleteButton);
        } else {
          deleteButton.setText(R.string.confirm);
          deleteButton.setBackgroundResource(R.drawable.confirm_button_background);
        }
      }

      private void delete(Button deleteButton) {
        deleteButton.setText(R.string.delete);
        deleteButton.setBackgroundResource(R.drawable.delete_button_background);
        trackingNumberHistoryDBHelper.delete(trackingNumberHistory);
        // Deletes from the database first, then removes the entry from the list this adapter was
        // built on.
        remove(trackingNumberHistory);
      }
    });
    return row;
  }

  static class ViewHolder {

    ImageView companyLogo;
    TextView trackingNumber;
    TextView trackingNumberStatus;
    Button historyDelete;
  }
}
