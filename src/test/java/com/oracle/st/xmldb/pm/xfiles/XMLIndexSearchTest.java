/*
 * Drives the XMLIndexSearch page through one Browser, whose XFILES_SESSION cookie ties the
 * requests to a single query session. newSearch returns the path table's node map and the row
 * count of the table. addElement and addAttribute then grow the query tree from node IDs read out
 * of the latest answer. updatePredicate narrows the count, and doSearch returns the matching
 * documents. A second Browser without the cookie must get a new session, not the first one's
 * query.
 */
package com.oracle.st.xmldb.pm.xfiles;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class XMLIndexSearchTest
{
  /**
   * Each request appends an operation and its own targetPath and targetValue to this fixed table
   * description.
   */
  private static final String TABLE = "pathTable=PO_PATH_TABLE&pathTableOwner=SCOTT&targetTable=PURCHASEORDER" +
    "&targetTableOwner=SCOTT&targetColumn=OBJECT_VALUE&searchOperation=";

  /**
   * JUnit makes a new instance for each test method, so each test gets its own servlet and a
   * Browser with no cookies.
   */
  private XMLIndexSearch servlet = new XMLIndexSearch();
  private Browser browser = new Browser();

  @Before
  public void purchaseOrders() throws Exception
  {
    Browser.purchaseOrders();
  }

  private String node(String answer, String path)
  {
    // Node IDs here are upper-case hex, and the path goes into the pattern as it stands, which
    // works for paths made only of letters, "/" and "@".
    return Browser.find(answer, "<Node ID=\"([0-9A-F]+)\"[^>]*path=\"" + path + "\"");
  }

  private String rowCount(String answer)
  {
    return Browser.find(answer, "rowCount=\"(\\d+)\"");
  }

  @Test
  public void buildsTheQueryInOneSessionAndRunsIt() throws Exception
  {
    String answer = browser.get(servlet, TABLE + "newSearch");
    assertEquals("3", rowCount(answer));
    assertTrue(answer.contains("path=\"/Notes\""));
    // An empty targetPath makes the node the root of the query, and each later step adds a child
    // under the path it names.
    answer = browser.get(servlet, TABLE + "addElement&targetPath=&targetValue=" + node(answer, "/PurchaseOrder"));
    answer = browser.get(servlet, TABLE + "addElement&targetPath=/PurchaseOrder&targetValue=" + node(answer, "/PurchaseOrder/Requestor"));
    answer = browser.get(servlet, TABLE + "addAttribute&targetPath=/PurchaseOrder&targetValue=" + node(answer, "/PurchaseOrder/@Status"));
    assertTrue(answer.contains("<Element path=\"/PurchaseOrder\" predicate=\"\"><Element path=\"/PurchaseOrder/Requestor\" " +
                               "predicate=\"\"/><Attribute path=\"/PurchaseOrder/@Status\" predicate=\"\"/></Element>"));

    // Predicates add up: 3 rows, then 2 with Requestor Ann, then 1 once Status is also closed.
    answer = browser.get(servlet, TABLE + "updatePredicate&targetPath=/PurchaseOrder/Requestor&targetValue=Ann");
    assertEquals("2", rowCount(answer));
    answer = browser.get(servlet, TABLE + "updatePredicate&targetPath=/PurchaseOrder/@Status&targetValue=closed");
    assertEquals("1", rowCount(answer));
    answer = browser.get(servlet, TABLE + "doSearch");
    // Counting only from <Results> keeps names in the query and node map out of the count; indexOf
    // gives -1 here if no results came back, and substring then throws.
    String results = answer.substring(answer.indexOf("<Results>"));
    assertEquals(1, Browser.count(results, "<PurchaseOrder "));
    assertTrue(results.contains("<Reference>PO-003</Reference>"));
  }

  @Test
  public void withoutTheCookieARequestStartsANewSearch() throws Exception
  {
    String first = browser.get(servlet, TABLE + "newSearch");
    browser.get(servlet, TABLE + "addElement&targetPath=&targetValue=" + node(first, "/PurchaseOrder"));

    // A Browser without the session cookie gets a query with no elements and a fresh node map, the
    // same as newSearch would give.
    Browser other = new Browser();
    String answer = other.get(servlet, TABLE + "doSearch");
    assertFalse(answer.contains("<Results>"));
    assertTrue(answer.contains("<Query ") && !answer.contains("<Element "));
    assertTrue(answer.contains("<NodeMap>"));
    assertNotEquals(browser.cookies.get("XFILES_SESSION"), other.cookies.get("XFILES_SESSION"));
  }
}
