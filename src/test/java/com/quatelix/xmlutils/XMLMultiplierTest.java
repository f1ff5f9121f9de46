/*
 * Builds a two-element template file and five stylesheets, then runs XMLMultiplier.multiply into a
 * temporary folder. Listeners record every node and file event. The run must produce two files of
 * three nodes each, taking the templates in turn as row, cell, row, with per-file and running
 * counters passed to the node stylesheet. Finally the second written file is read back to check
 * its content.
 */
package com.quatelix.xmlutils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLMultiplierTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File write(String name, String content) throws IOException {
    // TemporaryFolder deletes this file after each test.
    File file = new File(tmp.getRoot(), name);
    FileOutputStream out = new FileOutputStream(file);
    out.write(content.getBytes("UTF-8"));
    out.close();
    return file;
  }

  /**
   * Wraps params and body in an XSLT 1.0 stylesheet with the given output method. It is parsed
   * namespace-aware so it can be used as a stylesheet.
   */
  private Document xsl(String name, String output, String params, String body) throws IOException {
    return XMLUtil.parseDocument(write(name,
        "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
        + "<xsl:output method=\"" + output + "\"/>" + params + body + "</xsl:stylesheet>"));
  }

  @Test
  public void multiplyWritesFilesWithCountersAndCallsListeners() throws Exception {
    File template = write("template.xml",
        "<doc><templates><row>r</row><cell>c</cell></templates></doc>");
    XMLMultiplier multiplier = new XMLMultiplier();
    multiplier.setTemplateNodesXpath("/doc/templates/*");
    // Each output file starts as <out n="fileNum"><items/></out>.
    multiplier.setBaseXsl(xsl("base.xsl", "xml", "<xsl:param name=\"fileNum\"/>",
        "<xsl:template match=\"/doc\"><out n=\"{$fileNum}\"><items/></out></xsl:template>"));
    // The text this produces, "/out/items", is the XPath of the element that receives the
    // transformed nodes.
    multiplier.setGetNodeParentXsl(xsl("parent.xsl", "text", "",
        "<xsl:template match=\"/\">/out/items</xsl:template>"));
    String[] counters = {"fileNum", "all-file", "all-full", "row-file", "row-full", "cell-file", "cell-full"};
    StringBuilder params = new StringBuilder();
    // Builds the attribute value template "{name()}|{$fileNum}|{$all-file}|…", so each copy
    // records its element name followed by every counter in this order.
    StringBuilder value = new StringBuilder("{name()}");
    for (String next : counters) {
      params.append("<xsl:param name=\"" + next + "\"/>");
      value.append("|{$" + next + "}");
    }
    multiplier.setTransformTemplateNodeXsl(xsl("node.xsl", "xml", params.toString(),
        "<xsl:template match=\"/*\"><copy v=\"" + value + "\"/></xsl:template>"));
    // Keeps out's attributes and the children of items under a new final root.
    multiplier.setFinalizeFileXsl(xsl("final.xsl", "xml", "",
        "<xsl:template match=\"/out\"><final><xsl:copy-of select=\"@*|items/*\"/></final></xsl:template>"));
    // Names the file from final/@n, so fileNum 1 gives file-1.xml.
    multiplier.setGetFilenameXsl(xsl("name.xsl", "text", "",
        "<xsl:template match=\"/\">file-<xsl:value-of select=\"/final/@n\"/>.xml</xsl:template>"));

    final List<String> events = new ArrayList<String>();
    multiplier.addNodeTransformListener(new NodeTransformListener() {
      public void beforeTransform(Node input, Map<String, String> context) {
        events.add("before " + input.getNodeName() + " " + context.get("all-full"));
      }
      public void afterTransform(Node transformed, Node output, Map<String, String> context) {
        // The expected child counts of items are 0, 1 and 2, so output is the parent before the
        // current node is appended.
        events.add("after " + transformed.getAttributes().getNamedItem("v").getNodeValue()
            + " into " + output.getNodeName() + "/" + output.getChildNodes().getLength());
      }
    });
    final File outDir = tmp.newFolder("out");
    multiplier.addFileTransformListener(new FileTransformListener() {
      public void beforeFile(Document originalDoc, File output, Map<String, String> context) {
        // The expected value "true" means beforeFile receives the output directory, not the file's
        // eventual name.
        events.add("beforeFile " + originalDoc.getDocumentElement().getNodeName() + " "
            + output.equals(outDir) + " " + context.get("fileNum"));
      }
      public void afterFile(Document output, File file, Map<String, String> context) {
        events.add("afterFile " + output.getDocumentElement().getNodeName() + " " + file.getName()
            + " " + file.exists());
      }
    });

    List<File> files = multiplier.multiply(outDir, template, 3, 2);

    assertEquals(Arrays.asList(new File(outDir, "file-1.xml"), new File(outDir, "file-2.xml")), files);
    // Trace for the second file's first row: fileNum 2, all-file 1, all-full 4, row-file 1,
    // row-full 3, cell-file reset to 0, cell-full 1. Per-file counters restart each file and
    // running counters continue. In file 1, the cell counters stay empty until the first cell is
    // seen.
    assertEquals(Arrays.asList(
        "beforeFile doc true 1",
        "before row 1", "after row|1|1|1|1|1|| into items/0",
        "before cell 2", "after cell|1|2|2|1|1|1|1 into items/1",
        "before row 3", "after row|1|3|3|2|2|1|1 into items/2",
        "afterFile final file-1.xml true",
        "beforeFile doc true 2",
        "before row 4", "after row|2|1|4|1|3|0|1 into items/0",
        "before cell 5", "after cell|2|2|5|1|3|1|2 into items/1",
        "before row 6", "after row|2|3|6|2|4|1|2 into items/2",
        "afterFile final file-2.xml true"), events);
    // Reading the second file back checks that n=2 survived finalizing and that the third copy
    // kept its counters.
    Document written = XMLUtil.parseDocument(files.get(1));
    assertEquals("2", written.getDocumentElement().getAttribute("n"));
    NodeList copies = written.getElementsByTagName("copy");
    assertEquals(3, copies.getLength());
    assertEquals("row|2|3|6|2|4|1|2", ((Element) copies.item(2)).getAttribute("v"));
  }
}
