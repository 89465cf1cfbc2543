/*
 * Exercises the main screen and settings under Robolectric: the theme applied on creation and
 * after a restart, courier selection and help from a typed number, refused tracks that start
 * nothing, the courier drop-down, history rows that fill the form and delete on a second tap, and
 * settings values read back through the Application. The preferences and database fields use the
 * same Application as the activities, so rows written before setupActivity appear on screen.
 */
package com.jalrivia.android.parceltracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalrivia.android.packagetracker.R;
import com.jalrivia.android.parceltracker.company.UPS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private final TrackingNumberHistoryDBHelper db = new TrackingNumberHistoryDBHelper(RuntimeEnvironment.getApplication());

    /**
     * Idling the main looper lets whatever the text change posts run before the caller reads the
     * screen.
     */
    private static MainActivity type(MainActivity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void opensWithEachThemeAndAgainAfterSettingsChangeIt() {
        for (String theme : new String[]{"0", "1", "2"}) {
            prefs.edit().putString("pref_theme", theme).commit();
            TypedValue light = new TypedValue();
            Robolectric.setupActivity(MainActivity.class).getTheme().resolveAttribute(android.R.attr.isLightTheme, light, true);
            // Theme "0" is the only dark one: its isLightTheme resolves to false, while "1" and
            // "2" resolve to true.
            assertEquals(!theme.equals("0"), light.data != 0);
        }
        // With the screen stopped, changing the theme and then restarting makes it recreate
        // itself, so get() afterwards returns a new instance.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        MainActivity before = screen.get();
        prefs.edit().putString("pref_theme", "0").commit();
        screen.restart();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(before, screen.get());
    }

    @Test
    public void typingANumberSelectsItsCourierAndShowsItsHelp() {
        // A UPS-shaped number selects UPS, shows its number-format help and hides the post code
        // field.
        MainActivity activity = type(Robolectric.setupActivity(MainActivity.class), R.id.trackingNumber, "1Z12345E0205271688");
        assertTrue(((Spinner) activity.findViewById(R.id.courierSpinner)).getSelectedItem() instanceof UPS);
        assertEquals(activity.getString(R.string.kargo_numbarasi_formati_ups), ((TextView) activity.findViewById(R.id.helpText)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.postCode).getVisibility());
    }

    @Test
    public void refusedTrackShowsItsErrorAndStartsNothing() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View track = activity.findViewById(R.id.trackButton);
        // Track with an empty number sets an error on the number field.
        track.performClick();
        assertNotNull(((EditText) activity.findViewById(R.id.trackingNumber)).getError());
        // "X" gets past the empty check but matches no courier, so the result message shows the
        // choose_courier text.
        type(activity, R.id.trackingNumber, "X").findViewById(R.id.trackButton).performClick();
        assertEquals(activity.getString(R.string.choose_courier), ((TextView) activity.findViewById(R.id.resultMessage)).getText().toString());
        // Hermes, which needs a post code
        type(activity, R.id.trackingNumber, "1234567890123456");
        new Screen(activity).select(70);
        EditText postCode = activity.findViewById(R.id.postCode);
        assertEquals(View.VISIBLE, postCode.getVisibility());
        track.performClick();
        assertNotNull(postCode.getError());
        // After each refusal the progress view stays hidden and nothing is written to history.
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        assertTrue(db.getAllTrackingNumbers().isEmpty());
    }

    @Test
    public void courierDropDownOpensWithACourierPicked() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Spinner spinner = activity.findViewById(R.id.courierSpinner);
        new Screen(activity).select(79);
        // Row 0 and the picked row are hidden; each needs a view of its own in the list.
        LinearLayout list = new LinearLayout(activity);
        list.addView(spinner.getAdapter().getDropDownView(0, null, list));
        list.addView(spinner.getAdapter().getDropDownView(spinner.getSelectedItemPosition(), null, list));
        assertEquals(2, list.getChildCount());
    }

    @Test
    public void historyRowFillsTheScreenAndTwoTapsDeleteIt() {
        // Seeded before setupActivity so the list shows it on creation; courier id 7 is what the
        // tap later puts back in the spinner as UPS.
        db.updateOrAddTrackingNumberHistory(new TrackingNumberHistory(7, "1Z12345E0205271688", "Delivered", 1L, "Shoes", "", "", 0L, false, ""));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = activity.findViewById(R.id.historyList);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // Tapping the row copies its item name and courier into the form.
        list.performItemClick(row, 0, 0);
        assertEquals("Shoes", ((EditText) activity.findViewById(R.id.itemName)).getText().toString());
        assertTrue(((Spinner) activity.findViewById(R.id.courierSpinner)).getSelectedItem() instanceof UPS);
        row.findViewById(R.id.historyDelete).performClick();
        // The first tap only arms the delete; the second removes the row from both the list and
        // the database.
        row.findViewById(R.id.historyDelete).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(db.getAllTrackingNumbers().isEmpty());
    }

    @Test
    public void armedDeleteDoesNotCarryOverToARecycledRow() {
        db.updateOrAddTrackingNumberHistory(new TrackingNumberHistory(7, "1Z12345E0205271688", "Delivered", 1L, "Shoes", "", "", 0L, false, ""));
        db.updateOrAddTrackingNumberHistory(new TrackingNumberHistory(7, "1Z12345E0205271699", "In transit", 2L, "Books", "", "", 0L, false, ""));
        ListView list = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.historyList);
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.historyDelete).performClick();
        // Scrolling hands the armed row's view to the other entry.
        list.getAdapter().getView(1, row, list).findViewById(R.id.historyDelete).performClick();
        assertEquals(2, db.getAllTrackingNumbers().size());
    }

    @Test
    public void settingsWriteWhatTheApplicationReads() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        ((ListPreference) settings.findPreference("pref_theme")).setValue("2");
        ((ListPreference) settings.findPreference("pref_language")).setValue("tr");
        ((CheckBoxPreference) settings.findPreference("pref_background_refresh")).setChecked(false);
        // Each value set above is read back through the Application: theme and language by static
        // getters, background refresh through the instance.
        assertEquals("2", ShipmentTrackingApplication.getSelectedTheme());
        assertEquals("tr", ShipmentTrackingApplication.getLanguageForDisplay());
        assertFalse(((ShipmentTrackingApplication) RuntimeEnvironment.getApplication()).isBackgroundRefreshEnabled());
    }
}
