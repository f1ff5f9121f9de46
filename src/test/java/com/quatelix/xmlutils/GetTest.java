/*
 * Serves a fixed HTML page from a local HTTP server and runs Get.main on its URL while standard
 * output is captured. It then checks that the printed text is an XML document that keeps the
 * paragraph markup and leaves out the script text.
 */
package com.quatelix.xmlutils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class GetTest {
    @Test
    public void printsPageAsXml() throws Exception {
        HttpServer server = UtilsTest.serve(new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                UtilsTest.reply(exchange, "<html><head><title>Page</title><script>var secret = 1;</script>"
                        + "</head><body><p>Hello <b>world</b></p></body></html>");
            }
        });
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is swapped for an in-memory UTF-8 stream so that what main prints can be
        // inspected.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            Get.main(new String[] {UtilsTest.url(server)});
        } finally {
            System.setOut(stdout);
            server.stop(0);
        }
        String xml = printed.toString("UTF-8");
        assertTrue(xml, xml.startsWith("<?xml"));
        assertTrue(xml, xml.contains("<p>Hello <b>world</b></p>"));
        assertFalse(xml, xml.contains("secret"));
    }
}
