/*
 * Command-line tool that fetches the URL given as the first argument, cleans it into an XHTML
 * document through Utils and prints it.
 */
package com.quatelix.xmlutils;

import org.w3c.dom.Document;

public class Get {

    public static void main( String[] args ) throws Exception
    {
      Document res = Utils.getTidyURLDocument(args[0]);
      String resStr = XMLUtil.documentToString(res);
      System.out.println(resStr);
    }
}
