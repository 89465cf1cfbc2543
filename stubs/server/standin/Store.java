/*
 * Part of the courier stand-in: the shipments it knows, read from stubs/data/shipments-*.json.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class Store {

    public final File dataDir;
    private final List<Shipment> shipments = new ArrayList<>();

    private Store(File dataDir) {
        this.dataDir = dataDir;
    }

    public static Store load(File dataDir) throws IOException, JSONException {
        Store store = new Store(dataDir);
        String[] names = dataDir.list();
        Arrays.sort(names);
        for (String name : names) {
            if (name.startsWith("shipments-") && name.endsWith(".json")) {
                JSONArray array = new JSONArray(store.read(name));
                for (int i = 0; i < array.length(); i++) {
                    store.shipments.add(new Shipment(array.getJSONObject(i)));
                }
            }
        }
        return store;
    }

    public String read(String fileName) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, fileName).toPath()), StandardCharsets.UTF_8);
    }

    public synchronized List<Shipment> all() {
        return new ArrayList<>(shipments);
    }

    /**
     * The shipment of one of these couriers with that number, or null.
     */
    public synchronized Shipment find(String number, String... couriers) {
        for (Shipment shipment : shipments) {
            if (shipment.number.equalsIgnoreCase(String.valueOf(number).trim()) && Arrays.asList(couriers).contains(shipment.courier)) {
                return shipment;
            }
        }
        return null;
    }

    /**
     * Like find, but a shipment stored with a post code is found only with that post code.
     */
    public Shipment findWithPostCode(String number, String postCode, String... couriers) {
        Shipment shipment = find(number, couriers);
        return shipment == null || shipment.postCode == null || shipment.postCode.equalsIgnoreCase(String.valueOf(postCode).trim()) ? shipment : null;
    }
}
