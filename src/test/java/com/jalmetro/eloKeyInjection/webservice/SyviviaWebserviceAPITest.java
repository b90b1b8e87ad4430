/*
 * Tests the key-injection client's private post and parse steps against an HttpServer on loopback,
 * reached through reflection. The server stores the SOAPAction header and the request body, then
 * replies with a fixed envelope that lists two keys. The reply text from the post is passed to
 * parseKey, and the keys it returns are checked field by field.
 */
package com.jalmetro.eloKeyInjection.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jalmetro.eloKeyInjection.dataType.MsrKey;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The key-injection client posts a SOAP request and reads the key list from the answer. Its
 * endpoint is a constant with no setting, so the post and the parse are followed through the
 * private steps that every call joins, against a replacement on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyviviaWebserviceAPITest {

    /**
     * The KeyList holds two Key elements; parseKey must return them in document order, with ID,
     * KSI, Name and SlotNamePrefix read into the key's getters.
     */
    private static final String ANSWER = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
            + "<GetKeyListResponse xmlns=\"http://www.magensa.net/RemoteServices/v2/\"><GetKeyListResult>"
            + "<CustomerTransactionID>t1</CustomerTransactionID><MagTranID>m1</MagTranID><KeyList>"
            + "<Key><Description>PIN key</Description><ID>7</ID><KSI>FFFF98</KSI><Name>PIN</Name><SlotNamePrefix>P</SlotNamePrefix></Key>"
            + "<Key><Description>Data key</Description><ID>8</ID><KSI>FFFF99</KSI><Name>DATA</Name><SlotNamePrefix>D</SlotNamePrefix></Key>"
            + "</KeyList></GetKeyListResult></GetKeyListResponse></s:Body></s:Envelope>";

    @Test
    @SuppressWarnings("unchecked")
    public void postsTheRequestAndReadsTheKeyList() throws Exception {
        // A two-slot array lets the handler lambda store values: slot 0 holds the SOAPAction
        // header, slot 1 the request body.
        final String[] received = new String[2];
        // Port 0 takes a free port, read back later from getAddress; a backlog of 0 leaves the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/SCRAv2.svc", exchange -> {
            // Header names in HttpServer are looked up without regard to case, so the lower-case
            // name finds SOAPAction.
            received[0] = exchange.getRequestHeaders().getFirst("soapaction");
            // The \A delimiter makes the whole body a single token, so next() returns all of it.
            received[1] = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
            byte[] body = ANSWER.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            // The known length is given so the client reads exactly that many bytes; closing the
            // stream ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            SyviviaWebserviceAPI api = new SyviviaWebserviceAPI();
            // The private method takes the URL, the SOAP action and the envelope as three strings;
            // setAccessible is required before invoke on a private member.
            Method call = SyviviaWebserviceAPI.class.getDeclaredMethod("CallWebService", String.class, String.class, String.class);
            call.setAccessible(true);
            Method parseKey = SyviviaWebserviceAPI.class.getDeclaredMethod("parseKey", String.class);
            parseKey.setAccessible(true);

            // The path /SCRAv2.svc must match the context the handler was created on, or the
            // server answers 404.
            String answer = (String) call.invoke(api, "http://127.0.0.1:" + server.getAddress().getPort() + "/SCRAv2.svc",
                    "http://www.magensa.net/RemoteServices/v2/ISCRAv2/GetKeyList", "<Envelope><Body><GetKeyList/></Body></Envelope>");
            ArrayList<MsrKey> keys = (ArrayList<MsrKey>) parseKey.invoke(api, answer);

            assertEquals("http://www.magensa.net/RemoteServices/v2/ISCRAv2/GetKeyList", received[0]);
            assertTrue(received[1].contains("<GetKeyList/>"));
            assertEquals(2, keys.size());
            assertEquals("7", keys.get(0).getKeyId());
            assertEquals("FFFF98", keys.get(0).getKeyKSI());
            assertEquals("DATA", keys.get(1).getKeyName());
            assertEquals("D", keys.get(1).getKeySlotNamePrefix());
        } finally {
            // In finally, so the port is freed even when an assertion fails; 0 means no wait for
            // open exchanges.
            server.stop(0);
        }
    }
}
