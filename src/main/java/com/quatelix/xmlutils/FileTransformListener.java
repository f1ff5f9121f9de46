/*
 * Callbacks that XMLMultiplier.multiply calls before it builds each output file and after it
 * writes that file.
 */
package com.quatelix.xmlutils;

import java.io.File;
import java.util.Map;

import org.w3c.dom.Document;

public interface FileTransformListener {
  public void beforeFile(Document originalDoc, File output, Map<String,String> context);
  public void afterFile(Document output, File file, Map<String,String> context);
}
