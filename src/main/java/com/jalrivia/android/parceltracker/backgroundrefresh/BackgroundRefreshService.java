/*
 * Runs when started with its refresh action. It re-arms or cancels its three-hour alarm according
 * to the setting and, when online, starts a query for each active stored shipment whose courier
 * allows background refresh. Each query gets a Query as its ProgressDisplay: a changed result is
 * saved and raises a notification, and stopProgress ends the query. runningQueries counts the
 * queries not yet ended. The service stops itself when that count is zero, either at the end of
 * onStartCommand or when the last query ends.
 */
package com.jalrivia.android.parceltracker.backgroundrefresh;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.google.android.gms.analytics.HitBuilders;
import com.jalrivia.android.packagetracker.R;
import com.jalrivia.android.parceltracker.ProgressDisplay;
import com.jalrivia.android.parceltracker.QueryResult;
import com.jalrivia.android.parceltracker.ShipmentTrackingApplication;
import com.jalrivia.android.parceltracker.ShippingCompany;
import com.jalrivia.android.parceltracker.ShippingCompanyRepository;
import com.jalrivia.android.parceltracker.TrackingNumberHistory;
import com.jalrivia.android.parceltracker.TrackingNumberHistoryDBHelper;

import java.util.Objects;

import org.apache.http.client.HttpClient;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Re-tracks the active stored shipments whose courier supports background refresh, stores and
 * notifies status changes, and keeps itself scheduled every three hours by an inexact alarm.
 * Queries end on the main thread, so the count of running ones needs no lock.
 */
public class BackgroundRefreshService extends Service {

    /**
     * Only intents with this action refresh or reschedule; any other start just stops the service
     * if no query is running.
     */
    private static final String ACTION = "com.jalrivia.parceltracker.refresh-parcels";
    private static final String CHANNEL_ID = "background-refresh";

    /**
     * Separate from the screen's client and cookies, so background queries keep their own cookies;
     * it is shut down in onDestroy.
     */
    private HttpClient httpClient;
    private final HttpContext httpContext = new BasicHttpContext();
    private TrackingNumberHistoryDBHelper dbHelper;
    /**
     * Queries begun and not yet ended; it is raised before each track call and lowered once per
     * query.
     */
    private int runningQueries;
    /**
     * stopSelf with the latest start ID stops the service only if no newer start has come in
     * since.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        httpClient = ShipmentTrackingApplication.newHttpClient();
        httpContext.setAttribute(ClientContext.COOKIE_STORE, new BasicCookieStore());
        dbHelper = new TrackingNumberHistoryDBHelper(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (intent != null && ACTION.equals(intent.getAction())) {
            ShipmentTrackingApplication application = (ShipmentTrackingApplication) getApplication();
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // Request code 0, the same explicit intent and FLAG_UPDATE_CURRENT give the same
            // PendingIntent on each run, so setInexactRepeating replaces the earlier alarm and
            // cancel removes it.
            PendingIntent alarmIntent = PendingIntent.getService(this, 0, new Intent(this, BackgroundRefreshService.class).setAction(ACTION),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            if (application.isBackgroundRefreshEnabled()) {
                // ELAPSED_REALTIME does not wake the device. The first run is three hours from
                // now, then about every three hours after; each run re-arms the alarm, which
                // pushes the next run three hours ahead.
                alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR * 3,
                        AlarmManager.INTERVAL_HOUR * 3, alarmIntent);
                // An offline run keeps the schedule but skips the queries.
                if (application.isOnline()) {
                    refreshActiveShipments();
                }
            } else {
                alarmManager.cancel(alarmIntent);
            }
        }
        // Stops at once if no query was started, or if every query started has already ended.
        if (runningQueries == 0) {
            stopSelf(startId);
        }
        // A killed service is not restarted; the alarm starts it again.
        return START_NOT_STICKY;
    }

    private void refreshActiveShipments() {
        ShippingCompanyRepository repository = new ShippingCompanyRepository();
        for (TrackingNumberHistory history : dbHelper.getActiveTrackingNumbers()) {
            ShippingCompany company = repository.getShippingCompanyById(history.shippingCompany);
            if (company.isBackgroundRefreshSupported()) {
                Query query = new Query(history);
                // Counted before track, so the count covers the query from the moment it can call
                // back.
                runningQueries++;
                try {
                    // No captcha answer is passed, and the Query ignores captcha URLs.
                    company.track(history.trackingNumber, null, httpClient, httpContext, query);
                } catch (RuntimeException e) {
                    // That query ends; onStartCommand stops the service if none is left.
                    query.sendExceptionToAnalytics(e, false);
                    // Marked as ended so that a later stopProgress from this query does not lower
                    // the count again.
                    query.ended = true;
                    runningQueries--;
                }
            }
        }
    }

    private void notifyStatusChange(TrackingNumberHistory history) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel that already exists with the same ID does not add a second one, so
        // this is safe to repeat for every notification.
        notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        String itemName = history.getItemName();
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.track_dark)
                .setContentTitle(itemName == null || itemName.isEmpty() ? history.trackingNumber : itemName)
                .setContentText(history.status)
                .setAutoCancel(true);
        // No launch intent until the app has a launcher activity.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE));
        }
        // The ID is the hash of the tracking number, so a newer change to the same shipment
        // replaces its earlier notification.
        notificationManager.notify(history.trackingNumber.hashCode(), builder.build());
    }

    @Override
    public void onDestroy() {
        // Releases the connections of this service's client.
        httpClient.getConnectionManager().shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    /**
     * The screenless display of one query of a stored shipment.
     */
    private class Query implements ProgressDisplay {

        /**
         * The row as it was stored before the query; its signature is the baseline for detecting a
         * change.
         */
        private final TrackingNumberHistory stored;
        /**
         * Set once the query has been counted off, either by end or after a failed track call.
         */
        private boolean ended;

        Query(TrackingNumberHistory stored) {
            this.stored = stored;
        }

        /**
         * A second call does nothing, so the count drops by exactly one per query.
         */
        void end() {
            if (!ended) {
                ended = true;
                if (--runningQueries == 0) {
                    // Uses the latest start ID, so a start that came in meanwhile keeps the
                    // service running.
                    stopSelf(lastStartId);
                }
            }
        }

        @Override
        public void setQueryResult(QueryResult result) {
            // Saves and notifies only for a result that has a page and a signature different from
            // the stored one; Objects.equals treats two null signatures as equal, so no change is
            // reported in that case.
            if (result != null && result.htmlResult != null
                    && !Objects.equals(result.trackingNumberHistory.getSignature(), stored.getSignature())) {
                TrackingNumberHistory history = result.trackingNumberHistory;
                // The new history keeps the item name and post code that were stored with the
                // shipment.
                history.setItemName(stored.getItemName());
                history.setPostCode(stored.getPostCode());
                dbHelper.updateOrAddTrackingNumberHistory(history);
                notifyStatusChange(history);
            }
        }

        @Override
        public void stopProgress(QueryResult result) {
            end();
        }

        @Override
        public void sendEventToAnalytics(String category, String action, String label, long value) {
            ((ShipmentTrackingApplication) getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder()
                    .setCategory(category).setAction(action).setLabel(label).setValue(value).build());
        }

        @Override
        public void sendExceptionToAnalytics(Exception e, Boolean fatal) {
            ((ShipmentTrackingApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder()
                    .setDescription(String.valueOf(e)).setFatal(fatal).build());
        }

        /**
         * With no screen, the progress and captcha callbacks do nothing.
         */
        @Override
        public void startProgress() {
        }

        @Override
        public void updateCaptchaURL(String url) {
        }

        @Override
        public String getPostCode() {
            // Couriers that need a post code get the one saved with the shipment.
            return stored.getPostCode();
        }

        @Override
        public HttpContext getHttpContext() {
            // All queries of one run share the service's client and cookie store.
            return httpContext;
        }

        @Override
        public HttpClient getHttpClient() {
            return httpClient;
        }
    }
}
