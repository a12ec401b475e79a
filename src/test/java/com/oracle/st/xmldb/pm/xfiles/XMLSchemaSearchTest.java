/*
 * Builds a query with the XMLSchemaSearch page from the registered purchase order schema instead
 * of a path table. As the query grows, the answers offer the child nodes of what has been added.
 * Each step reads the next node ID from the latest answer, and the Browser's cookie keeps the
 * query across requests. Predicates are then set, changed and run.
 */
package com.oracle.st.xmldb.pm.xfiles;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class XMLSchemaSearchTest
{
  private static final String SCHEMA = "schemaURL=http://xfiles.example.com/po.xsd&schemaOwner=SCOTT&targetTable=PURCHASEORDER" +
    "&targetColumn=OBJECT_VALUE&searchOperation=";

  private String node(String answer, String path)
  {
    // Schema node IDs are decimal, unlike the hex IDs of the path table search.
    return Browser.find(answer, "<Node ID=\"(\\d+)\"[^>]*path=\"" + path + "\"");
  }

  @Test
  public void buildsTheQueryFromTheRegisteredSchemaAndRunsIt() throws Exception
  {
    Browser.purchaseOrders();
    XMLSchemaSearch servlet = new XMLSchemaSearch();
    Browser browser = new Browser();

    String answer = browser.get(servlet, SCHEMA + "newSearch");
    assertTrue(answer.contains("<NodeMap><Node ID=\"1\" kind=\"element\" name=\"PurchaseOrder\" path=\"/PurchaseOrder\"/></NodeMap>"));
    assertTrue(answer.contains("xmlns:ns1=\"http://xfiles.example.com/po\""));
    // 1 is the ID of the root element, the only node the first answer offers.
    answer = browser.get(servlet, SCHEMA + "addElement&targetPath=&targetValue=1");
    // The named type of ShippingAddress declares City and Country.
    answer = browser.get(servlet, SCHEMA + "addElement&targetPath=/PurchaseOrder&targetValue=" +
                                  node(answer, "/PurchaseOrder/ShippingAddress"));
    // Country's node ID can be read only after ShippingAddress has been added, because that is
    // when its children show up in the answer.
    answer = browser.get(servlet, SCHEMA + "addElement&targetPath=/PurchaseOrder/ShippingAddress&targetValue=" +
                                  node(answer, "/PurchaseOrder/ShippingAddress/Country"));
    answer = browser.get(servlet, SCHEMA + "addAttribute&targetPath=/PurchaseOrder&targetValue=" +
                                  node(answer, "/PurchaseOrder/@Status"));
    // With no predicates yet, all 3 documents count.
    assertEquals("3", Browser.find(answer, "rowCount=\"(\\d+)\""));

    answer = browser.get(servlet, SCHEMA + "updatePredicate&targetPath=/PurchaseOrder/ShippingAddress/Country&targetValue=FR");
    assertEquals("2", Browser.find(answer, "rowCount=\"(\\d+)\""));
    // A second value for the same path replaces the first: open leaves 0 rows, and closed then
    // gives back PO-002 and PO-003.
    answer = browser.get(servlet, SCHEMA + "updatePredicate&targetPath=/PurchaseOrder/@Status&targetValue=open");
    assertEquals("0", Browser.find(answer, "rowCount=\"(\\d+)\""));
    answer = browser.get(servlet, SCHEMA + "updatePredicate&targetPath=/PurchaseOrder/@Status&targetValue=closed");
    answer = browser.get(servlet, SCHEMA + "doSearch");
    assertEquals(2, Browser.count(answer, "<PurchaseOrder "));
    assertTrue(answer.contains("PO-002") && answer.contains("PO-003"));
  }
}
