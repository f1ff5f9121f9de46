/*
 * Tests Utils helpers: HTML cleanup into a DOM, posting a form and cleaning the answer, name
 * trimming, table cell attributes, URL query lookup, RSS building and entity stripping. The static
 * helpers start a throwaway local HttpServer, build its URL, answer a request with HTML and read a
 * tag's text, and GetTest uses them as well.
 */
package com.quatelix.xmlutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class UtilsTest {
    /** Starts a server on 127.0.0.1 that answers every request through handler. */
    static HttpServer serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every request path, so the "/page" path built by url reaches
        // the handler.
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
    }

    static void reply(HttpExchange exchange, String html) throws IOException {
        // ISO-8859-1 maps each character up to U+00FF to one byte, so body.length is the exact
        // Content-Length sent next.
        byte[] body = html.getBytes("ISO-8859-1");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        // Closing the exchange ends the response. Without it the client would wait for more data.
        exchange.close();
    }

    static Document tidy(String html) throws Exception {
        return Utils.getTidyDocument(new ByteArrayInputStream(html.getBytes("ISO-8859-1")));
    }

    static String text(Document doc, String tag) {
        // Returns the text of the first element with that tag. It throws NullPointerException when
        // there is none, because item(0) is then null.
        return doc.getElementsByTagName(tag).item(0).getTextContent();
    }

    @Test
    public void tidyDocumentKeepsTextAndDropsScriptAndStyle() throws Exception {
        Document doc = tidy("<html><head><title>Caf\u00e9</title><style>p {color: red}</style>"
                + "<script>var secret = 1;</script></head>"
                + "<body><p>a&nbsp;caf&eacute; &copy; &amp; b</p></body></html>");
        assertEquals("Caf\u00e9", text(doc, "title"));
        // Entities in the source come back decoded: &nbsp; becomes U+00A0, &eacute; becomes é,
        // &copy; becomes © and &amp; becomes &.
        assertEquals("a\u00a0caf\u00e9 \u00a9 & b", text(doc, "p"));
        assertEquals(0, doc.getElementsByTagName("script").getLength());
        assertEquals(0, doc.getElementsByTagName("style").getLength());
    }

    @Test
    public void tidyPostDocumentPostsUtf8FormPairs() throws Exception {
        HttpServer server = serve(new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                InputStream in = exchange.getRequestBody();
                StringBuilder body = new StringBuilder();
                // Each request byte becomes one char, so the percent-encoded body is echoed as
                // plain ASCII.
                for (int c = in.read(); c != -1; c = in.read()) {
                    body.append((char) c);
                }
                reply(exchange, "<html><body><p>" + exchange.getRequestMethod() + " " + body
                        + "</p></body></html>");
            }
        });
        try {
            Map<String, String> form = new LinkedHashMap<String, String>();
            form.put("name", "caf\u00e9 1");
            form.put("x", "a&b");
            Document doc = Utils.getTidyPostDocument(url(server), form);
            // The LinkedHashMap keeps name before x. "café 1" encodes é as the UTF-8 bytes %C3%A9
            // and the space as +, and "a&b" escapes & as %26.
            assertEquals("POST name=caf%C3%A9+1&x=a%26b", text(doc, "p"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void fixNameTrimsPartsAndNewlines() {
        // Example: "foo - bar\r\n" loses the line break and the spaces around the hyphen, giving
        // "foo-bar".
        assertEquals("foo-bar", Utils.fixName("foo - bar\r\n"));
    }

    @Test
    public void cellAttributes() throws Exception {
        NodeList cells = tidy("<html><body><table><tr><td colspan=\"3\" class=\"c\">x</td><td>y</td>"
                + "</tr></table></body></html>").getElementsByTagName("td");
        // A cell without colspan counts as 1, and a missing class attribute gives null rather than
        // an empty string.
        assertEquals(3, Utils.getColSpan(cells.item(0)));
        assertEquals("c", Utils.getClassAttribute(cells.item(0)));
        assertEquals(1, Utils.getColSpan(cells.item(1)));
        assertNull(Utils.getClassAttribute(cells.item(1)));
    }

    @Test
    public void urlAttribute() {
        // The parameter value is percent-decoded (%20 becomes a space), and a name not in the
        // query gives null.
        assertEquals("x y", Utils.getUrlAttribute("p?a=1&b=x%20y", "b"));
        assertNull(Utils.getUrlAttribute("p?a=1&b=x%20y", "c"));
    }

    @Test
    public void rssChannelAndItem() {
        Document feed = XMLUtil.emptyDocument();
        feed.appendChild(feed.createElement("rss"));
        Node channel = Utils.addChannel(feed, "News", "http://example.org/", "en");
        // Date(0) is the epoch, and the dc:date check below expects it written in UTC as
        // "1970-01-01T00:00:00Z".
        Utils.appendRssItem(channel, "One", "http://example.org/1", "<b>bold</b>", new Date(0));
        assertEquals("channel", feed.getDocumentElement().getFirstChild().getNodeName());
        assertEquals("News", text(feed, "title"));
        assertEquals("en", text(feed, "language"));
        Node item = feed.getElementsByTagName("item").item(0);
        assertEquals(channel, item.getParentNode());
        assertEquals("One", item.getFirstChild().getTextContent());
        Node description = feed.getElementsByTagName("description").item(0).getFirstChild();
        // The description is stored as a CDATA section, so its markup is kept as literal text and
        // not parsed into elements.
        assertEquals(Node.CDATA_SECTION_NODE, description.getNodeType());
        assertEquals("<b>bold</b>", description.getNodeValue());
        assertEquals("1970-01-01T00:00:00Z", text(feed, "dc:date"));
    }

    @Test
    public void removeEntities() {
        // Named entities are decoded to characters.
        assertEquals("caf\u00e9\u00a0\u00a9", Utils.removeEntities("caf&eacute;&nbsp;&copy;"));
        // &amp; is left encoded.
        assertEquals("a &amp; b", Utils.removeEntities("a &amp; b"));
        // &lt; and the numeric &#160; are dropped entirely.
        assertEquals("ab", Utils.removeEntities("a&lt;&#160;b"));
        // An ampersand with no closing semicolon is left as it is.
        assertEquals("&foo bar baz", Utils.removeEntities("&foo bar baz"));
        assertEquals("a &b", Utils.removeEntities("a &b"));
    }
}
