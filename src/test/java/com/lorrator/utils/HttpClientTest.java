/*
 * Runs HttpClient against a loopback HttpServer that echoes a posted form with 200 on one path and
 * answers 500 with no body on another. It checks how the form is encoded, and that an empty error
 * body still gives the status and empty content.
 */
package com.lorrator.utils;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/** Requests against a server on this machine that echoes the form body or answers an error with no body. */
public class HttpClientTest {
    @Test
    public void postSendsTheFormAndAnEmptyErrorBodyReadsAsEmpty() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress to build the
        // base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/form", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/empty", exchange -> {
            // A length of -1 sends the headers with no body at all.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Map<String, String> form = new LinkedHashMap<>();
            form.put("id", "mio 1");
            form.put("pw", "p&w");
            // The LinkedHashMap keeps id before pw. The echo shows a space encoded as '+', '&' as
            // %26, and a newline after the text.
            assertEquals("id=mio+1&pw=p%26w\n", new HttpClient().postURL(base + "/form", form).content.toString());
            HttpClient.Response error = new HttpClient().getURL(base + "/empty");
            assertEquals(500, error.responseCode);
            assertEquals("", error.content.toString());
        } finally {
            // Stopping in finally ends the server even when an assertion fails.
            server.stop(0);
        }
    }
}
