/*
 * Application class that, on start, stores the application context in a static field, enables
 * crash reporting, routes Velocity logging to VelocityLogger and starts the background refresh
 * service. Its static helpers read the language and theme settings from the default shared
 * preferences through that static context, so they need onCreate to have run first. It also builds
 * HTTP clients meant for concurrent use and lazily creates a single analytics tracker.
 */
package com.jalrivia.android.parceltracker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.jalrivia.android.packagetracker.R;
import com.jalrivia.android.parceltracker.backgroundrefresh.BackgroundRefreshService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.runtime.RuntimeConstants;

@ReportsCrashes(mailTo = "crash-reports@mail.example", mode = ReportingInteractionMode.TOAST, resToastText = R.string.crash)
public class ShipmentTrackingApplication extends Application {

    private static Context context;
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else here because startBackgroundRefreshService and every static
        // helper read it.
        context = getApplicationContext();
        ACRA.init(this);
        setupVelocity();
        startBackgroundRefreshService();
    }

    private void startBackgroundRefreshService() {
        Intent intent = new Intent(context, BackgroundRefreshService.class);
        intent.setAction("com.jalrivia.parceltracker.refresh-parcels");
        startService(intent);
    }

    private void setupVelocity() {
        // Must come before Velocity.init, which reads the properties set before it.
        Velocity.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, VelocityLogger.class.getName());
        Velocity.init();
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // True while the active network is connected or connecting; false when there is no active
        // network.
        return !(netInfo == null || !netInfo.isConnectedOrConnecting());
    }

    public static Context getContext(){
        return context;
    }

    /**
     * A client that several queries can use at once.
     */
    public static HttpClient newHttpClient() {
        // Registers http on port 80 and https on port 443. The ThreadSafeClientConnManager gives
        // each request its own pooled connection, which lets one client serve parallel queries.
        SchemeRegistry schemes = new SchemeRegistry();
        schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        BasicHttpParams params = new BasicHttpParams();
        return new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemes), params);
    }

    /**
     * Preference values "0", "1" and "2" pick the three styles. Any other value leaves the
     * activity's theme as it is, and failures are only printed.
     */
    public static void setTheme(Activity activity) {
        try{
            String currentTheme = getSelectedTheme();
            if (currentTheme.equals("0")) {
                activity.setTheme(R.style.AppTheme);
            } else if (currentTheme.equals("1")) {
                activity.setTheme(R.style.AppTheme_Light);
            } else if (currentTheme.equals("2")) {
                activity.setTheme(R.style.AppTheme_Light_Courier);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public boolean isBackgroundRefreshEnabled(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Background refresh counts as on until the user turns it off.
        return prefs.getBoolean(getContext().getString(R.string.pref_background_refresh), true);
    }

    /**
     * A missing preference or "0" keeps the system language. Otherwise, if the chosen code differs
     * from the current default, such as "tr" on an "en" device, it replaces the JVM default locale
     * and updates the activity's resources to it.
     */
    public static void setLanguage(Activity activity){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String currentLanguage = prefs.getString(getContext().getString(R.string.pref_language), null);
        if ( (currentLanguage!=null) && (!currentLanguage.equals("0")) ){
            if (!currentLanguage.equals(Locale.getDefault().getLanguage())){
                Locale locale = new Locale(currentLanguage);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                Resources resources = activity.getBaseContext().getResources();
                resources.updateConfiguration(config, resources.getDisplayMetrics());
            }
        }
    }

    /**
     * Passing the stored code through Locale lowercases it, so "TR" yields "tr". A missing value
     * or "0" falls back to the device language.
     */
    public static String getLanguageForDisplay(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String currentLanguage = prefs.getString(getContext().getString(R.string.pref_language), null);
        String returnValue;
        if ( (currentLanguage!=null) && (!currentLanguage.equals("0")) ){
            Locale locale = new Locale(currentLanguage);
            returnValue = locale.getLanguage();
        }else{
            returnValue = Locale.getDefault().getLanguage();
        }
        return returnValue;
    }

    public static String getSelectedTheme() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Falls back to the default_theme string when the user never chose one.
        String currentTheme = prefs.getString(getContext().getString(R.string.pref_theme),
                getContext().getString(R.string.default_theme));
        return currentTheme;
    }

    /**
     * Synchronized so that callers on different threads share one tracker instead of each creating
     * its own.
     */
    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }

}
