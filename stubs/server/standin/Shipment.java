/*
 * Part of the courier stand-in: one stored shipment. Events are newest first.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Shipment {

    public final String courier;
    public final String number;
    public final String postCode;
    public volatile String status;
    private final List<Event> events = new ArrayList<>();
    public final Map<String, String> details = new LinkedHashMap<>();
    /**
     * What the app shows for this shipment: "status" and the "texts" on its result page.
     */
    public final JSONObject expect;

    Shipment(JSONObject json) throws JSONException {
        courier = json.getString("courier");
        number = json.getString("number");
        postCode = json.optString("postCode", null);
        status = json.getString("status");
        JSONArray array = json.getJSONArray("events");
        for (int i = 0; i < array.length(); i++) {
            JSONObject event = array.getJSONObject(i);
            Event stored = new Event(event.getString("date"), event.optString("time", ""), event.getString("operation"), event.optString("location", ""), event.optString("city", ""));
            for (java.util.Iterator<String> keys = event.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (key.startsWith("operation_")) {
                    stored.translations.put(key.substring("operation_".length()), event.getString(key));
                }
            }
            events.add(stored);
        }
        JSONObject detailObject = json.optJSONObject("details");
        if (detailObject != null) {
            for (java.util.Iterator<String> keys = detailObject.keys(); keys.hasNext(); ) {
                String key = keys.next();
                details.put(key, detailObject.getString(key));
            }
        }
        expect = json.optJSONObject("expect");
    }

    /**
     * A detail field, "" when the shipment has none.
     */
    public String detail(String name) {
        String value = details.get(name);
        return value == null ? "" : value;
    }

    public synchronized List<Event> events() {
        return new ArrayList<>(events);
    }

    /**
     * A new newest event, which also becomes the status.
     */
    public synchronized void addEvent(Event event) {
        events.add(0, event);
        status = event.operation;
    }

    public static final class Event {
        public final String date;
        public final String time;
        public final String operation;
        public final String location;
        public final String city;
        /**
         * The operation in other languages, by language code.
         */
        private final Map<String, String> translations = new LinkedHashMap<>();

        public Event(String date, String time, String operation, String location, String city) {
            this.date = date;
            this.time = time;
            this.operation = operation;
            this.location = location;
            this.city = city;
        }

        /**
         * The operation in that language where the store has it, else as stored.
         */
        public String operation(String language) {
            String translation = translations.get(language);
            return translation == null ? operation : translation;
        }
    }
}
