/*
 * Stand-in for Seur's online tracking and the reCAPTCHA host it embeds: the form page names the
 * challenge script, the script hands out a challenge, the image host shows it, and the form POST
 * (with an issued challenge and a non-empty answer) gives the shipment table and its situations.
 */
package standin.pages;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class Seur extends Pages {

    private final Set<String> challenges = ConcurrentHashMap.newKeySet();

    @Override
    public String[] hosts() {
        return new String[]{"www.seur.com", "www.google.com"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        if (exchange.path().equals("/recaptcha/api/challenge")) {
            String challenge = UUID.randomUUID().toString();
            challenges.add(challenge);
            exchange.send(200, "text/javascript", "var RecaptchaState = {\"challenge\": \"" + challenge + "\", \"timeout\": 1800}");
            return;
        }
        if (exchange.path().equals("/recaptcha/api/image")) {
            exchange.sendPng();
            return;
        }
        String number = exchange.param("segOnlineIdentificador");
        Shipment shipment = store.find(number, "Seur");
        StringBuilder html = new StringBuilder("<html><body><form id=\"seguimientoOnlineForm\" method=\"post\">");
        // Any non-empty answer to a challenge issued here is accepted, whereas real reCAPTCHA
        // checks the typed answer against the image it showed.
        if (exchange.method().equals("GET") || !challenges.contains(String.valueOf(exchange.param("recaptcha_challenge_field")))
                || Objects.toString(exchange.param("recaptcha_response_field"), "").trim().isEmpty()) {
            html.append(exchange.method().equals("GET") ? "" : "<p>El texto de la imagen no es correcto</p>")
                    .append("<input name=\"segOnlineIdentificador\"><div class=\"tablacapcha\">")
                    .append("<script src=\"http://www.google.com/recaptcha/api/challenge?k=seur\"></script></div>");
        } else if (shipment == null) {
            html.append("<p>No se han encontrado envíos con el identificador ").append(escape(number)).append("</p>");
        } else {
            html.append("<table class=\"tablaEnvio\"><tr><td>Envío</td><td class=\"valor\">").append(escape(shipment.number)).append("</td></tr>")
                    .append("<tr><td>Estado</td><td class=\"valor\">").append(escape(shipment.status)).append("</td></tr>")
                    .append(row("Fecha", shipment.detail("shipmentDate"), "Servicio", shipment.detail("deliveryType")))
                    .append("<tr><th></th><th>Nombre</th><th>Dirección</th></tr>")
                    .append(row("Remitente", shipment.detail("senderName"), null, shipment.detail("senderAddress")))
                    .append(row("Destinatario", shipment.detail("receiverName"), null, shipment.detail("receiverAddress")))
                    .append("</table><div class=\"divTablaSituaciones\">");
            List<Shipment.Event> events = shipment.events();
            Collections.reverse(events);
            for (Shipment.Event event : events) {
                html.append("<div class=\"situacion\"><span class=\"hora\">").append(escape(event.date + " " + event.time))
                        .append("</span> <span class=\"descripcion\">").append(escape(event.operation)).append("</span></div>");
            }
            html.append("</div>");
        }
        exchange.html(html.append("</form></body></html>").toString());
    }

    /**
     * A table row of two values, each after its label (a null label gives no label cell).
     */
    private static String row(String label1, String value1, String label2, String value2) {
        return "<tr><td>" + label1 + "</td><td class=\"valor\">" + escape(value1) + "</td>" + (label2 == null ? "" : "<td>" + label2 + "</td>")
                + "<td class=\"valor\">" + escape(value2) + "</td></tr>";
    }
}
