package com.quatelix.xmlutils;

import java.io.File;
import java.io.StringWriter;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM, XPath and XSLT helpers. Checked exceptions are rethrown as RuntimeException.
 */
public class XMLUtil {
  /**
   * Parses namespace-aware, so the result can also be used as an XSL stylesheet.
   */
  public static Document parseDocument(File file) {
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      return dbf.newDocumentBuilder().parse(file);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  public static Document emptyDocument() {
    try {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  public static IterableNodeList runXPath(String xpath, Node context) {
    try {
      return new IterableNodeList((NodeList) XPathFactory.newInstance().newXPath()
          .evaluate(xpath, context, XPathConstants.NODESET));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  /**
   * Applies xsl to the subtree of source, each params entry set as a stylesheet parameter, and
   * returns the root element of the result.
   */
  public static Node transform(Node source, Document xsl, Map<String,String> params) {
    DOMResult result = new DOMResult();
    transform(source, xsl, params, result);
    return ((Document) result.getNode()).getDocumentElement();
  }
  public static String transformToString(Node source, Document xsl, Map<String,String> params) {
    StringWriter out = new StringWriter();
    transform(source, xsl, params, new StreamResult(out));
    return out.toString();
  }
  public static String documentToString(Document doc) {
    return transformToString(doc, null, null);
  }
  public static void writeDocument(Document doc, File file) {
    transform(doc, null, null, new StreamResult(file));
  }
  /**
   * Returns the attribute's value, or null when the node has no such attribute.
   */
  public static String getAttribute(Node node, String name) {
    Node attr = node.getAttributes().getNamedItem(name);
    return attr == null ? null : attr.getNodeValue();
  }
  /**
   * A null xsl copies source unchanged.
   */
  private static void transform(Node source, Document xsl, Map<String,String> params, Result result) {
    try {
      TransformerFactory tf = TransformerFactory.newInstance();
      Transformer t = xsl == null ? tf.newTransformer() : tf.newTransformer(new DOMSource(xsl));
      if (params != null) {
        for (Map.Entry<String,String> next: params.entrySet()) {
          t.setParameter(next.getKey(), next.getValue());
        }
      }
      t.transform(new DOMSource(source), result);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
