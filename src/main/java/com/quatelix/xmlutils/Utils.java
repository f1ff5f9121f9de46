/*
 * Turns web pages into XML DOM documents and builds RSS feed elements. A page fetched by GET or by
 * a form POST is streamed into getTidyDocument. There JTidy rewrites the HTML as XHTML,
 * removeEntities swaps named entities for characters using the entityToChar table, a regex cuts
 * out script, style and bracketed conditional blocks, and a DOM builder that resolves every
 * external entity to empty input parses the text. Smaller helpers clean names, read a table cell's
 * colspan and class, and pull one query parameter from a URL. Others append an RSS channel and its
 * items, dating items with the shared GMT formatter.
 */
package com.quatelix.xmlutils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.tidy.Tidy;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Utils {
    /**
     * Used for RSS dc:date values; the static block sets it to GMT, which the pattern marks with
     * the "Z" zone designator.
     */
    static SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    /**
     * Keys are entity names without the '&' and ';'. removeEntities drops any entity whose name is
     * not a key, such as lt or a numeric reference like #160.
     */
    private static HashMap<String, String> entityToChar;
    static {
        dayFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        entityToChar = new HashMap<String, String>();
        // "amp" maps back to "&amp;" so escaped ampersands survive removeEntities and the later
        // XML parse. The other entries turn Latin-1 entity names into characters, because the
        // parser gets no DTD to define them.
        entityToChar.put("amp", "&amp;");
        entityToChar.put("nbsp", "\u00a0");
        entityToChar.put("iexcl", "\u00a1");
        entityToChar.put("cent", "\u00a2");
        entityToChar.put("pound", "\u00a3");
        entityToChar.put("curren", "\u00a4");
        entityToChar.put("yen", "\u00a5");
        entityToChar.put("brvbar", "\u00a6");
        entityToChar.put("sect", "\u00a7");
        entityToChar.put("uml", "\u00a8");
        entityToChar.put("copy", "\u00a9");
        entityToChar.put("ordf", "\u00aa");
        entityToChar.put("laquo", "\u00ab");
        entityToChar.put("not", "\u00ac");
        entityToChar.put("shy", "\u00ad");
        entityToChar.put("reg", "\u00ae");
        entityToChar.put("macr", "\u00af");
        entityToChar.put("deg", "\u00b0");
        entityToChar.put("plusmn", "\u00b1");
        entityToChar.put("sup2", "\u00b2");
        entityToChar.put("sup3", "\u00b3");
        entityToChar.put("acute", "\u00b4");
        entityToChar.put("micro", "\u00b5");
        entityToChar.put("para", "\u00b6");
        entityToChar.put("middot", "\u00b7");
        entityToChar.put("cedil", "\u00b8");
        entityToChar.put("sup1", "\u00b9");
        entityToChar.put("ordm", "\u00ba");
        entityToChar.put("raquo", "\u00bb");
        entityToChar.put("frac14", "\u00bc");
        entityToChar.put("frac12", "\u00bd");
        entityToChar.put("frac34", "\u00be");
        entityToChar.put("iquest", "\u00bf");
        entityToChar.put("Agrave", "\u00c0");
        entityToChar.put("Aacute", "\u00c1");
        entityToChar.put("Acirc", "\u00c2");
        entityToChar.put("Atilde", "\u00c3");
        entityToChar.put("Auml", "\u00c4");
        entityToChar.put("Aring", "\u00c5");
        entityToChar.put("AElig", "\u00c6");
        entityToChar.put("Ccedil", "\u00c7");
        entityToChar.put("Egrave", "\u00c8");
        entityToChar.put("Eacute", "\u00c9");
        entityToChar.put("Ecirc", "\u00ca");
        entityToChar.put("Euml", "\u00cb");
        entityToChar.put("Igrave", "\u00cc");
        entityToChar.put("Iacute", "\u00cd");
        entityToChar.put("Icirc", "\u00ce");
        entityToChar.put("Iuml", "\u00cf");
        entityToChar.put("ETH", "\u00d0");
        entityToChar.put("Ntilde", "\u00d1");
        entityToChar.put("Ograve", "\u00d2");
        entityToChar.put("Oacute", "\u00d3");
        entityToChar.put("Ocirc", "\u00d4");
        entityToChar.put("Otilde", "\u00d5");
        entityToChar.put("Ouml", "\u00d6");
        entityToChar.put("times", "\u00d7");
        entityToChar.put("Oslash", "\u00d8");
        entityToChar.put("Ugrave", "\u00d9");
        entityToChar.put("Uacute", "\u00da");
        entityToChar.put("Ucirc", "\u00db");
        entityToChar.put("Uuml", "\u00dc");
        entityToChar.put("Yacute", "\u00dd");
        entityToChar.put("THORN", "\u00de");
        entityToChar.put("szlig", "\u00df");
        entityToChar.put("agrave", "\u00e0");
        entityToChar.put("aacute", "\u00e1");
        entityToChar.put("acirc", "\u00e2");
        entityToChar.put("atilde", "\u00e3");
        entityToChar.put("auml", "\u00e4");
        entityToChar.put("aring", "\u00e5");
        entityToChar.put("aelig", "\u00e6");
        entityToChar.put("ccedil", "\u00e7");
        entityToChar.put("egrave", "\u00e8");
        entityToChar.put("eacute", "\u00e9");
        entityToChar.put("ecirc", "\u00ea");
        entityToChar.put("euml", "\u00eb");
        entityToChar.put("igrave", "\u00ec");
        entityToChar.put("iacute", "\u00ed");
        entityToChar.put("icirc", "\u00ee");
        entityToChar.put("iuml", "\u00ef");
        entityToChar.put("eth", "\u00f0");
        entityToChar.put("ntilde", "\u00f1");
        entityToChar.put("ograve", "\u00f2");
        entityToChar.put("oacute", "\u00f3");
        entityToChar.put("ocirc", "\u00f4");
        entityToChar.put("otilde", "\u00f5");
        entityToChar.put("ouml", "\u00f6");
        entityToChar.put("divide", "\u00f7");
        entityToChar.put("oslash", "\u00f8");
        entityToChar.put("ugrave", "\u00f9");
        entityToChar.put("uacute", "\u00fa");
        entityToChar.put("ucirc", "\u00fb");
        entityToChar.put("uuml", "\u00fc");
        entityToChar.put("yacute", "\u00fd");
        entityToChar.put("thorn", "\u00fe");
        entityToChar.put("yuml", "\u00ff");
    }

    /**
     * Turns line breaks into spaces and trims the whole string, then trims each hyphen-separated
     * piece and rejoins the pieces with bare hyphens, so "foo\n - bar" gives "foo-bar". Trailing
     * hyphens vanish because split discards trailing empty pieces.
     */
    public static String fixName(String name) {
        name = trimNewlines(name);
        String[] splitName = name.split("-");
        StringBuffer ret = new StringBuffer();
        for (String next: splitName) {
            ret.append(next.trim()).append("-");
        }
        // Removes the hyphen added after the last piece. A name made only of hyphens splits into
        // no pieces, so the buffer is empty and setLength(-1) throws.
        ret.setLength(ret.length() - 1);
        return ret.toString();
    }

    /**
     * Opens the URL's connection and parses the response through getTidyDocument.
     * Try-with-resources closes the stream whether parsing succeeds or throws.
     */
    public static Document getTidyURLDocument(String urlStr) throws IOException, SAXException {
        URL url = new URL(urlStr);
        URLConnection conn = url.openConnection();
        try (InputStream in = conn.getInputStream()) {
            return getTidyDocument(in);
        }
    }

    /**
     * Sends postProperties as a UTF-8, URL-encoded form body, then reads and parses the response
     * the same way as getTidyURLDocument.
     */
    public static Document getTidyPostDocument(String urlString, Map<String, String> postProperties) throws IOException, SAXException {
      DataOutputStream printout;

      URL url = new URL(urlString);
      URLConnection urlConn = url.openConnection();

      urlConn.setDoInput(true);
      // Output must be enabled before getOutputStream can be called, and on an HTTP connection
      // this makes the request a POST.
      urlConn.setDoOutput(true);
      urlConn.setUseCaches(false);
      urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

      /*
       * Send POST output.
       */
      printout = new DataOutputStream(urlConn.getOutputStream());
      StringBuilder content = new StringBuilder();
      for (Map.Entry<String, String> next : postProperties.entrySet()) {
          // Each key and value is encoded separately and the pairs are joined by '&', so {q="a b",
          // n="1"} gives q=a+b&n=1, in the map's iteration order.
          content.append(URLEncoder.encode(next.getKey(), "utf-8")).append("=")
                  .append(URLEncoder.encode(next.getValue(), "utf-8")).append("&");
      }
      // Drops the '&' after the last pair; an empty map sends an empty body.
      if (content.length() > 0) {
          content.setLength(content.length() - 1);
      }
      // writeBytes keeps only the low byte of each char, which loses nothing here because
      // URL-encoded text is ASCII.
      printout.writeBytes(content.toString());
      printout.flush();
      // The body is complete once this stream is closed, before getInputStream reads the response.
      printout.close();

      try (InputStream in = urlConn.getInputStream()) {
          return getTidyDocument(in);
      }
  }
    /**
     * Parses HTML from in into a DOM Document. The stages must stay in this order because the DOM
     * parse needs Tidy's well-formed XHTML with the named entities already replaced.
     */
    public static Document getTidyDocument(InputStream in) throws IOException, SAXException {
        Tidy tidy = new Tidy();
        tidy.setInputEncoding("ISO-8859-1");
        tidy.setShowWarnings(false);
        // Makes Tidy write named entities such as "nbsp", which removeEntities below turns into
        // characters.
        tidy.setNumEntities(false);
        // Tidy writes well-formed XHTML that the DOM parser below can read, while still reading
        // the input as HTML rather than XML.
        tidy.setXmlOut(true);
        tidy.setXHTML(true);
        tidy.setXmlTags(false);
        tidy.setWraplen(180);
        tidy.setFixComments(true);
        tidy.setQuiet(true);
        // Tidy's error report goes into a buffer that nothing reads, which keeps it off the
        // console.
        tidy.setErrout(new PrintWriter(new ByteArrayOutputStream()));
        // The 2048000 figure is only the initial capacity, and the buffer grows for larger pages.
        ByteArrayOutputStream out = new ByteArrayOutputStream(2048000);
        tidy.parse(in, out);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = null;
        dbf.setValidating(false);
        // Tidy's output is decoded as ISO-8859-15 so that entities and blocks can be edited as
        // text before parsing.
        String xml = new String(out.toByteArray(), "ISO-8859-15");
        xml = removeEntities(xml);
        // Non-greedy, case-insensitive and spanning lines. This removes each '<![' followed by i
        // or e up to the next ']>', as in "<![if !IE]>" or "<![endif]>". It also removes each
        // script or style element from its opening tag to the first closing tag, contents
        // included.
        Pattern p = Pattern.compile("(\\<\\!\\[[ie].*?\\]\\>)|(\\<script.*?\\<\\/script\\>)|(\\<style.*?\\<\\/style\\>)",
                Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        xml = p.matcher(xml).replaceAll("");

        // The edited text is re-encoded as UTF-8 bytes for the parser.
        ByteArrayInputStream bin = new ByteArrayInputStream(xml.getBytes("utf8"));
        try {
            db = dbf.newDocumentBuilder();
            // Every external entity, including the DTD a doctype points to, resolves to empty
            // input. The parser therefore neither fetches it nor learns its entity names, which is
            // why removeEntities runs first.
            db.setEntityResolver(new EntityResolver() {

                @Override
                public InputSource resolveEntity(String publicID, String systemID) throws SAXException {
                    return new InputSource(new StringReader(""));
                };
            });
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        Document doc = db.parse(bin);
        return doc;
    }

    /**
     * Replaces each \n and \r with one space and trims the ends. Inner runs are not collapsed, so
     * "a\r\nb" becomes "a  b" with two spaces.
     */
    public static String trimNewlines(String source) {
        StringBuilder ret = new StringBuilder();
        for (char next : source.toCharArray()) {
            switch (next) {
            case '\n':
                ret.append(" ");
                break;
            case '\r':
                ret.append(" ");
                break;
            default:
                ret.append(next);
            }
        }
        return ret.toString().trim();
    }

    /**
     * Works in a single pass: '&' starts collecting a name and ';' ends it. The entityToChar value
     * is then written, or nothing for an unknown name. For example "&nbsp;" gives U+00A0 and
     * "&amp;" stays "&amp;".
     */
    protected static String removeEntities(String hasEntities) {
        StringBuffer ret = new StringBuffer();
        boolean inEsc = false;
        StringBuffer currEsc = new StringBuffer();
        for (char c : hasEntities.toCharArray()) {
            if (inEsc) {
                if (c == ';') {
                    inEsc = false;
                    String esc = currEsc.toString();
                    currEsc.setLength(0);
                    String repl = entityToChar.get(esc);
                    if (repl != null && repl.length() > 0) {
                        ret.append(repl);
                    }
                } else {
                    currEsc.append(c);
                    // No key is longer than six characters, so a seventh character ends the scan
                    // and the '&' plus the collected text are kept as plain text. For example
                    // "AT&T rocks" collects "T rocks" and comes out unchanged.
                    if (currEsc.length() > 6) {
                        inEsc = false;
                        ret.append("&").append(currEsc.toString());
                        currEsc.setLength(0);
                    }
                }
            } else if (c == '&') {
                inEsc = true;
            } else {
                ret.append(c);
            }
        }
        // Text that ends inside a name keeps its '&' and the collected characters literally.
        if (inEsc) {
            ret.append("&").append(currEsc.toString());
        }
        return ret.toString();
    }

    /**
     * Returns 1 when colspan is absent. A non-numeric value throws NumberFormatException, and cell
     * must be an element.
     */
    public static int getColSpan(Node cell) {
        Node colspan = cell.getAttributes().getNamedItem("colspan");
        int csVal = 1;
        if (colspan != null) {
            csVal = Integer.parseInt(colspan.getTextContent());
        }
        return csVal;
    }

    public static String getClassAttribute(Node cell) {
        return XMLUtil.getAttribute(cell, "class");
    }

    /**
     * Splits at the first '?', then returns the URL-decoded value of the first '&'-separated pair
     * that starts with attr plus '=', or null if none does. For example "p?id=7&q=a%20b" with "q"
     * gives "a b". The url must contain '?', otherwise index 1 does not exist and an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public static String getUrlAttribute(String url, String attr) {
        String attrs = url.split("\\?",2)[1];
        String[] splitAttrs = attrs.split("&");
        for (String nextAttr: splitAttrs) {
            if (nextAttr.startsWith(attr + "=")) {
                String ret = nextAttr.substring(attr.length() + 1);
                try {
                    return URLDecoder.decode(ret, "utf8");
                } catch (UnsupportedEncodingException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Appends to the feed's root a channel element holding title, link and language text in that
     * order, and returns it for appendRssItem. The feed must already have a document element.
     */
    public static Node addChannel(Document feed, String channelName, String channelUrl, String channelLang) {
        Node channel = feed.createElement("channel");
        Node channelTitle = feed.createElement("title");
        Node channelLink = feed.createElement("link");
        Node channelLanguage = feed.createElement("language");
        channelTitle.appendChild(feed.createTextNode(channelName));
        channelLink.appendChild(feed.createTextNode(channelUrl));
        channelLanguage.appendChild(feed.createTextNode(channelLang));
        channel.appendChild(channelTitle);
        channel.appendChild(channelLink);
        channel.appendChild(channelLanguage);
        feed.getDocumentElement().appendChild(channel);
        return channel;
    }

    /**
     * Adds an item with title, link, description and dc:date children to the channel. The children
     * are created in the channel's own document, so no adoption is needed.
     */
    public static void appendRssItem(Node channel, String title, String link, String description, Date time) {
        Document feed = channel.getOwnerDocument();
        Node itemNode = feed.createElement("item");
        Node titleNode = feed.createElement("title");
        Node linkNode = feed.createElement("link");
        Node descNode = feed.createElement("description");
        Node dateNode = feed.createElement("dc:date");
        channel.appendChild(itemNode);
        itemNode.appendChild(titleNode);
        itemNode.appendChild(linkNode);
        itemNode.appendChild(descNode);
        itemNode.appendChild(dateNode);
        titleNode.appendChild(feed.createTextNode(title));
        linkNode.appendChild(feed.createTextNode(link));
        // The description goes in a CDATA section, so any HTML markup in it is stored as text
        // without escaping.
        descNode.appendChild(feed.createCDATASection(description));
        dateNode.setTextContent(dayFormat.format(time));
    }
}
