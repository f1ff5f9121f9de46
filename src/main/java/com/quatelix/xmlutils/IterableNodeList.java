/*
 * Wraps a DOM NodeList so it can drive a for-each loop: item and getLength forward to the wrapped
 * list, and each iterator walks indexes upward from zero.
 */
package com.quatelix.xmlutils;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A NodeList that can be used in a for-each loop.
 */
public class IterableNodeList implements NodeList, Iterable<Node> {
  private final NodeList nodes;
  public IterableNodeList(NodeList nodes) {
    this.nodes = nodes;
  }
  public Node item(int index) {
    return nodes.item(index);
  }
  public int getLength() {
    return nodes.getLength();
  }
  public Iterator<Node> iterator() {
    return new Iterator<Node>() {
      private int next = 0;
      public boolean hasNext() {
        // The length is read again on every call rather than cached.
        return next < nodes.getLength();
      }
      public Node next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        return nodes.item(next++);
      }
    };
  }
}
