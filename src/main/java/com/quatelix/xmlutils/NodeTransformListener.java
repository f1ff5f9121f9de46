/*
 * Callbacks that XMLMultiplier.multiply calls around the transform of each template node copy,
 * sharing its context map.
 */
package com.quatelix.xmlutils;

import java.util.Map;

import org.w3c.dom.Node;

public interface NodeTransformListener {
  public void beforeTransform(Node input, Map<String,String> context);
  public void afterTransform(Node transformed, Node output, Map<String,String> context);
}
