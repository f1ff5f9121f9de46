/*
 * Immutable holder for three XPath strings, a parameter, a key and a value expression, each
 * returned unchanged by its getter.
 */
package com.quatelix.xmlutils;

public class XPathQuery {
  private final String param;
  private final String key;
  private final String value;
  public XPathQuery(String param, String key, String value) {
    this.param = param;
    this.key = key;
    this.value = value;
  }
  
  public String getParamXpath() { return param; }
  public String getKeyXpath() { return key; } 
  public String getValueXpath() { return value; }
}
