/*
 * Part of the courier stand-in: hands each request to the pages of the host it was sent to.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

final class Dispatcher implements HttpHandler {

    private final Map<String, Pages> pagesByHost;

    Dispatcher(Map<String, Pages> pagesByHost) {
        this.pagesByHost = pagesByHost;
    }

    @Override
    public void handle(HttpExchange httpExchange) throws IOException {
        Exchange exchange = new Exchange(httpExchange);
        try {
            String host = String.valueOf(httpExchange.getRequestHeaders().getFirst("Host")).split(":")[0].toLowerCase();
            Pages pages = pagesByHost.get(host);
            if (pages == null) {
                exchange.send(404, "text/plain", "No stand-in pages for " + host);
            } else {
                pages.handle(exchange);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.send(500, "text/plain", String.valueOf(e));
        } finally {
            httpExchange.close();
        }
    }
}
