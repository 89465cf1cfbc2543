/*
 * Downloads a JSON list of per-courier status messages and looks one up by courier id, preferring
 * a message in the device's language. The constructor starts the download on an AsyncTask, so
 * statusList stays null until that task succeeds, and until then every lookup returns "".
 * getChinaPostURL fetches a separate JSON file on the calling thread instead and returns its "url"
 * field.
 */
package com.jalrivia.android.parceltracker;

import android.os.AsyncTask;

import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourierStatus {

    /**
     * Volatile because the background task assigns it while lookups read it from other threads.
     */
    private volatile JSONArray statusList;
    private HttpClient httpClient;

    public CourierStatus(HttpClient httpClient) {
        this.httpClient = httpClient;
        downloadCourierStatusList();
    }

    /**
     * Blocks the calling thread on the request. It returns "" for any status other than 200 and
     * for any exception, including a body with no "url".
     */
    public String  getChinaPostURL() {
        String url = "https://s3.amazonaws.com/parceltracker/china_post.json";
        String html_response = "";
        try {
            HttpResponse response = TrackingAsyncTask.getPage(httpClient, null, url);
            if (response.getStatusLine().getStatusCode() == 200) {
                String string = EntityUtils.toString(response.getEntity(), "utf-8");
                JSONObject obj = new JSONObject(string);
                html_response = obj.getString("url");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return html_response;
    }

    public void downloadCourierStatusList() {
        AsyncTask<String, String, String> downloadTask = new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                String url = "https://s3.amazonaws.com/parceltracker/parcel_tracker_courier_status_android.json";
                try {
                    HttpResponse response = TrackingAsyncTask.getPage(httpClient, null, url);
                    if (response.getStatusLine().getStatusCode() == 200) {
                        String string = EntityUtils.toString(response.getEntity(), "utf-8");
                        JSONObject obj = new JSONObject(string);
                        // Assigned only after a 200 response parses, so a failed download leaves
                        // the earlier value in place, which is null on the first run.
                        statusList = obj.getJSONArray("status_list");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return "";
            }

        };
        downloadTask.execute("");
    }

    /**
     * Returns the message of the first entry whose id matches. With device language "de" it tries
     * "message_de" and falls back to "message".
     */
    public String getStatusForCourier(int courier_id) {
        try {
            if (statusList != null) {
                for (int i = 0; i < statusList.length(); i++) {
                    JSONObject obj = statusList.getJSONObject(i);
                    if (obj.getInt("id") == courier_id) {
                        String message_name = "message";
                        String deviceLocale = Locale.getDefault().getLanguage();
                        try {
                            return obj.getString(message_name + "_" + deviceLocale);
                        } catch (JSONException e) {
                            // If "message" is missing too, the outer catch takes this throw and
                            // the method returns "".
                            return obj.getString(message_name);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

}
