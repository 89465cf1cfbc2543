/*
 * Stand-in for 4PX's tracking: a captcha image that opens a cookie session, and a JSON query that
 * answers only within such a session and with a non-empty captcha answer.
 */
package standin.pages;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class FourPX extends Pages {

    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    @Override
    public String[] hosts() {
        return new String[]{"xoms.4px.com"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        if (exchange.path().equals("/base/verification_code/get_image")) {
            sessions.add(exchange.newSession("JSESSIONID"));
            exchange.sendPng();
            return;
        }
        JSONObject answer = new JSONObject().put("data", new JSONArray());
        String number = exchange.param("trackNums");
        Shipment shipment = store.find(number, "FourPX");
        // Any non-blank verification code passes here once the cookie names a session opened by
        // the image request; the real 4PX query instead checks the code against the captcha it
        // served.
        if (!sessions.contains(String.valueOf(exchange.cookie("JSESSIONID"))) || Objects.toString(exchange.param("trackVerificationCode"), "").trim().isEmpty()) {
            answer.put("msg", "Incorrect verification code");
        } else if (shipment == null) {
            answer.put("msg", "No tracking information for " + number);
        } else {
            JSONArray tracks = new JSONArray();
            for (Shipment.Event event : shipment.events()) {
                tracks.put(new JSONObject().put("time", event.date + " " + event.time).put("standardAction", event.operation)
                        .put("tkCode", "").put("address", event.location));
            }
            answer.put("msg", "").getJSONArray("data").put(new JSONObject().put("tracks", tracks));
        }
        exchange.json(answer.toString());
    }
}
