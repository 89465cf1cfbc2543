/*
 * Stand-in for the storage host of CourierStatus: the courier notices and China Post's address,
 * from stubs/data.
 */
package standin.pages;

import standin.Exchange;
import standin.Pages;

public class CourierStatus extends Pages {

    @Override
    public String[] hosts() {
        return new String[]{"s3.amazonaws.com"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        String name = exchange.path().substring(exchange.path().lastIndexOf('/') + 1);
        if (exchange.path().equals("/parceltracker/" + name) && name.endsWith(".json")) {
            exchange.json(store.read(name));
        } else {
            exchange.send(404, "text/plain", "NoSuchKey");
        }
    }
}
