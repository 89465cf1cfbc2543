/*
 * Stand-in for Google's analytics Tracker: keeps every hit it is sent and logs it.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public void send(Map<String, String> hit) {
        hits.add(hit);
        Log.i("Analytics", hit.toString());
    }

    /**
     * The hits sent so far, oldest first.
     */
    public List<Map<String, String>> getHits() {
        return new ArrayList<>(hits);
    }
}
