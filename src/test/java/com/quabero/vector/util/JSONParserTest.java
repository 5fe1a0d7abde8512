/*
 * Exercises the HTTP helper against a local JDK HttpServer that echoes each request back as JSON,
 * so the tests can read what the helper actually sent. Before each test the server starts on a
 * free port and the base url is built from that port; after each test it stops. The GET test
 * checks query encoding, header passing, url queries and the status code. The POST test checks the
 * JSON body and that the raw text result matches the parsed object.
 */
package com.quabero.vector.util;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JSONParserTest {

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the base url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // echoes method, query, the Language header and the body
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject json = new JSONObject();
            try {
                json.put("method", exchange.getRequestMethod());
                json.put("query", exchange.getRequestURI().getRawQuery());
                json.put("language", exchange.getRequestHeaders().getFirst("Language"));
                json.put("body", body);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            byte[] out = json.toString().getBytes(StandardCharsets.UTF_8);
            // The echo answers 201 rather than 200, so the assertion on getStatusCode shows that
            // the helper reports the code it actually received.
            exchange.sendResponseHeaders(201, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        // The path imitates the service prefix; the context registered at "/" answers any path.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/MobileOrder/services/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private List<NameValuePair> headers() {
        // The Host pair is sent along with Language, but no assertion looks at it.
        return Arrays.<NameValuePair>asList(new BasicNameValuePair("Language", "DE"),
                new BasicNameValuePair("Host", "ignored:1"));
    }

    @Test
    public void getSendsParametersAndHeadersAndKeepsTheAnswer() throws Exception {
        JSONParser parser = new JSONParser();
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("requestString", "W 123"));
        params.add(new BasicNameValuePair("orderId", "7"));

        parser.makeHttpRequest(base + "orderSearch", "GET", params, headers());
        assertEquals(201, parser.getStatusCode());
        assertEquals("GET", parser.getJSONObj().getString("method"));
        // Parameters arrive in list order and form-encoded, so the space in "W 123" becomes "+".
        assertEquals("requestString=W+123&orderId=7", parser.getJSONObj().getString("query"));
        assertEquals("DE", parser.getJSONObj().getString("language"));

        // a url that already holds a query gets the parameters joined with &
        parser.makeHttpRequest(base + "documentDownload?orderId=7", "GET", params, headers());
        // The url's own orderId=7 stays first and the two parameters follow, so orderId appears
        // twice and the duplicate is not dropped.
        assertEquals("orderId=7&requestString=W+123&orderId=7", parser.getJSONObj().getString("query"));
    }

    @Test
    public void postSendsTheJsonBody() throws Exception {
        JSONParser parser = new JSONParser();
        JSONObject body = new JSONObject().put("dataBase64", "QUJD");
        parser.makePostJsonRequest(base + "imageUpload?orderId=7", body, headers());
        assertEquals("POST", parser.getJSONObj().getString("method"));
        // The echoed body is the JSON text the helper posted; it is parsed back here to compare
        // one field.
        assertEquals("QUJD", new JSONObject(parser.getJSONObj().getString("body")).getString("dataBase64"));
        // getTextResult holds the raw response text behind getJSONObj. Both sides pass through
        // JSONObject.toString, so only content is compared, not formatting.
        assertEquals(parser.getJSONObj().toString(), new JSONObject(parser.getTextResult()).toString());
    }
}
