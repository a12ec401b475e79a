/*
 * Reads the XMLRef of /home/SCOTT/po2.xml from its resource document and passes it to
 * XMLRefProcessor. The processor must answer with status 200, the purchase order it points to and
 * the xmlref echoed back.
 */
package com.oracle.st.xmldb.pm.xfiles;

import com.oracle.st.xmldb.pm.StandInStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class XMLRefProcessorTest
{
  @Test
  public void answersTheReferencedDocument() throws Exception
  {
    Browser.purchaseOrders();
    XFilesDataSource data = new XFilesDataSource(StandInStore.connect("SCOTT"));
    String resource = data.getResourceDocument("/home/SCOTT/po2.xml", false).getXMLType().getStringVal();
    // The reference is taken as the first XMLRef element's text, exactly as it appears in the
    // resource XML.
    String xmlref = Browser.find(resource, "<XMLRef>([^<]+)</XMLRef>");

    Browser browser = new Browser();
    String answer = browser.get(new XMLRefProcessor(), "xmlref=" + xmlref);

    assertEquals(200, browser.status);
    assertTrue(answer.contains("<PurchaseOrder xmlns=\"http://xfiles.example.com/po\" Status=\"closed\"><Reference>PO-002</Reference>"));
    assertTrue(answer.contains("<xfiles:xmlref>" + xmlref + "</xfiles:xmlref>"));
  }
}
