/*
 * Writes a given number of XML files, each built from one template by the XSLT documents held in
 * the fields. For each file, baseXsl transforms the template and getNodeParentXsl yields an XPath
 * that picks the parent node in the result. Copies are appended under that parent, each a template
 * node from the templateNodesXpath matches, taken round-robin and transformed with
 * transformTemplateNodeXsl. finalizeFileXsl then reshapes the document, getFilenameXsl names the
 * file under outputDir, and the file is written. The context map passes system properties, the
 * file number and node counters to every transform and listener.
 */
package com.quatelix.xmlutils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XMLMultiplier {
  private Document baseXsl;
  private String templateNodesXpath;
  private Document transformTemplateNodeXsl;
  private Document getNodeParentXsl;
  private Document getFilenameXsl;
  private Document finalizeFileXsl;
  /**
   * Counters are keyed "<node name>-file" and "<node name>-full". The -file ones return to 0 after
   * each file while the -full ones keep counting, and all are copied into context before each node
   * transform.
   */
  private Map<String, Integer> nodeCounts = new HashMap<String, Integer>();
  private List<NodeTransformListener> nodeListeners = new ArrayList<NodeTransformListener>();
  private List<FileTransformListener> fileListeners = new ArrayList<FileTransformListener>();
  /**
   * Shared by every transform and listener call. Entries persist across multiply calls, and after
   * setContext all later puts go into the new map.
   */
  private Map<String, String> context = new LinkedHashMap<String, String>();
  public Document getBaseXsl() {
    return baseXsl;
  }
  public void setBaseXsl(Document baseXsl) {
    this.baseXsl = baseXsl;
  }
  public String getTemplateNodesXpath() {
    return templateNodesXpath;
  }
  public void setTemplateNodesXpath(String templateNodesXpath) {
    this.templateNodesXpath = templateNodesXpath;
  }
  public Document getTransformTemplateNodeXsl() {
    return transformTemplateNodeXsl;
  }
  public void setTransformTemplateNodeXsl(Document transformTemplateNodeXsl) {
    this.transformTemplateNodeXsl = transformTemplateNodeXsl;
  }
  public Document getGetNodeParentXsl() {
    return getNodeParentXsl;
  }
  public void setGetNodeParentXsl(Document getNodeParentXsl) {
    this.getNodeParentXsl = getNodeParentXsl;
  }  
  public Map<String, String> getContext() {
    return context;
  }
  public void setContext(Map<String, String> context) {
    this.context = context;
  }
  public Document getGetFilenameXsl() {
    return getFilenameXsl;
  }
  public void setGetFilenameXsl(Document getFilenameXsl) {
    this.getFilenameXsl = getFilenameXsl;
  }
  public Document getFinalizeFileXsl() {
    return finalizeFileXsl;
  }
  public void setFinalizeFileXsl(Document finalizeFileXsl) {
    this.finalizeFileXsl = finalizeFileXsl;
  }
  public void addNodeTransformListener(NodeTransformListener listener) {
    nodeListeners.add(listener);
  }
  public void addFileTransformListener(FileTransformListener listener) {
    fileListeners.add(listener);
  }
  /**
   * Returns the written files in order. With templates a and b, 3 copies per file and 2 files,
   * file 1 copies a, b, a. The first copy in file 2 is then a, with a-file=1, a-full=3, all-file=1
   * and all-full=4.
   */
  public List<File> multiply(File outputDir, File template, int nodecopiesPerFile, int files) {
    Document templateXml = XMLUtil.parseDocument(template);
    // System properties become context entries visible to every transform. The fileNum and counter
    // entries put later override any property with the same name.
    for (Map.Entry<Object, Object> next: System.getProperties().entrySet()) {
      getContext().put((String)next.getKey(), (String)next.getValue());
    }
    int nodeCopies = 0;
    // Counters start again with each call, as "all-full" does.
    nodeCounts = new HashMap<String, Integer>();
    List<File> ret = new ArrayList<File>(files);
    // Matched once against the untransformed template, so every file draws its copies from the
    // same template nodes.
    IterableNodeList templates = XMLUtil.runXPath(getTemplateNodesXpath(), templateXml.getDocumentElement());
    for (int i = 0; i < files; i++) {
      context.put("fileNum", Integer.toString(i+1));
      for (FileTransformListener next: fileListeners) {
        next.beforeFile(templateXml, outputDir, context);
      }
      Node nextDoc = XMLUtil.transform(templateXml, getBaseXsl(), context);
      String parentXpath = XMLUtil.transformToString(nextDoc, getGetNodeParentXsl(), context);
      // The first node matched by the generated XPath becomes the parent of all copies in this
      // file.
      Node parent = XMLUtil.runXPath(parentXpath, nextDoc).item(0);
      for (int j = 0; j < nodecopiesPerFile; j++) {
        // Cycles through the matches: with 3 templates, copies 0 to 4 use templates 0, 1, 2, 0, 1.
        // At least one match is needed, because an empty list makes the modulus divide by zero.
        Node nextNodeTemplate = templates.item(j % templates.getLength());
        incrementFileNodeCount(nextNodeTemplate.getNodeName());
        incrementFullNodeCount(nextNodeTemplate.getNodeName());
        // Copies every counter, so the counts for other node names stay visible too.
        for (Map.Entry<String, Integer> next: nodeCounts.entrySet()) {
          context.put(next.getKey(), next.getValue().toString());
        }
        // all-file is the 1-based position within this file, and all-full is the position within
        // the whole call.
        context.put("all-file", Integer.toString(j+1));
        context.put("all-full", Integer.toString(nodeCopies+1));
        for (NodeTransformListener next: nodeListeners) {
          next.beforeTransform(nextNodeTemplate, context);
        }
        
        Node nextResult = XMLUtil.transform(nextNodeTemplate, getTransformTemplateNodeXsl(), context);
        for (NodeTransformListener next: nodeListeners) {
          // Runs before the transformed node is appended to the parent.
          next.afterTransform(nextResult, parent, context);
        }
        // The transform result belongs to another document, and adopting it first avoids the DOM
        // wrong-document error on appendChild.
        parent.getOwnerDocument().adoptNode(nextResult);
        parent.appendChild(nextResult);
      
        nodeCopies++;
      }
      Node finalXml = XMLUtil.transform(nextDoc, getFinalizeFileXsl(), context);
      String fileName = XMLUtil.transformToString(finalXml, getGetFilenameXsl(), context);
      // The finalizeFileXsl output becomes the root of a fresh document before writing, so
      // afterFile gets that document as finalXml's owner.
      Document finalDoc = XMLUtil.emptyDocument();
      finalDoc.adoptNode(finalXml);
      finalDoc.appendChild(finalXml);
      File out = new File(outputDir, fileName);
      XMLUtil.writeDocument(finalDoc, out);
      for (FileTransformListener next: fileListeners) {
        next.afterFile(finalXml.getOwnerDocument(), out, context);
      }
      // Only the -file counters drop to 0 here. all-file restarts on its own because it comes from
      // j.
      resetFileCounters();
      ret.add(out);
    }
    return ret;
  }
  private void incrementFileNodeCount(String nodeName) {
    incrementNodeCount(nodeName + "-file");
  }
  private void incrementFullNodeCount(String nodeName) {
    incrementNodeCount(nodeName + "-full");
  }
  /**
   * A counter seen for the first time is stored as 1.
   */
  private void incrementNodeCount(String counterName) {
    Integer count = nodeCounts.get(counterName);
    int ret = 1;
    if (count != null) {
      ret = count + 1;
    }
    nodeCounts.put(counterName, ret);
    
  }
  /**
   * Builds a new map instead of changing nodeCounts while iterating over it.
   */
  private void resetFileCounters() {
    Map<String, Integer> newCounters = new HashMap<String, Integer>();
    for (Map.Entry<String, Integer> next: nodeCounts.entrySet()) {
      if (next.getKey().endsWith("-file")) {
        newCounters.put(next.getKey(), 0);
      } else {
        newCounters.put(next.getKey(), next.getValue());
      }
    }
    nodeCounts = newCounters;
  }
}
