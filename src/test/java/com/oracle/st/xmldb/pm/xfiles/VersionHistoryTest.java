/*
 * Checks the VersionHistory servlet on a file that SCOTT versions during setup, while the store's
 * user is ANONYMOUS, so the answers show what can be read without signing in. One test checks the
 * answer's current resource, its two versions in order and the echoed xmldoc. The other transforms
 * the answer with a stylesheet named by xsldoc.
 */
package com.oracle.st.xmldb.pm.xfiles;

import com.oracle.st.xmldb.pm.StandInStore;
import com.oracle.st.xmldb.pm.jndi.JNDIInitialContext;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class VersionHistoryTest
{
  private Browser browser = new Browser();

  /** SCOTT's file in two versions; the servlets run as ANONYMOUS. */
  @Before
  public void versionedFile() throws Exception
  {
    StandInStore.useNewStore("ANONYMOUS");
    // Bind, make versioned, check out, rebind, check in: the content goes from first to second and
    // the current version ID reaches 2.
    JNDIInitialContext scott = StandInStore.open(JNDIInitialContext.JDBC_CONTEXT_FACTORY, "/", StandInStore.connect("SCOTT"));
    scott.bind("/home/SCOTT/v.txt", StandInStore.stream("first"));
    scott.makeVersioned("/home/SCOTT/v.txt");
    scott.checkOutResource("/home/SCOTT/v.txt");
    scott.rebind("/home/SCOTT/v.txt", StandInStore.stream("second"));
    scott.checkInResource("/home/SCOTT/v.txt");
  }

  @Test
  public void answersTheResourceWithItsVersionsWithoutSignIn() throws Exception
  {
    String answer = browser.get(new VersionHistory(), "xmldoc=/home/SCOTT/v.txt");

    assertEquals(200, browser.status);
    assertTrue(answer.contains("<Resource xmlns=\"http://xmlns.oracle.com/xdb/XDBResource.xsd\" Container=\"false\" VersionID=\"2\">"));
    // Only the VersionHistory element is searched, so the counts below exclude the current
    // resource shown above it.
    String history = answer.substring(answer.indexOf("<xfiles:VersionHistory"), answer.indexOf("</xfiles:VersionHistory>"));
    assertEquals(2, Browser.count(history, "<Resource "));
    // The versions are listed oldest first.
    assertTrue(history.indexOf("VersionID=\"1\"") < history.indexOf("VersionID=\"2\""));
    assertTrue(answer.contains("<xfiles:xmldoc>/home/SCOTT/v.txt</xfiles:xmldoc>"));
  }

  @Test
  public void xsldocTransformsTheAnswer() throws Exception
  {
    StandInStore.open(JNDIInitialContext.JDBC_CONTEXT_FACTORY, "/", StandInStore.connect("SCOTT"))
      .bind("/home/SCOTT/names.xsl", StandInStore.stream(
        "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" " +
        "xmlns:r=\"http://xmlns.oracle.com/xdb/XDBResource.xsd\" exclude-result-prefixes=\"r\"><xsl:output method=\"html\"/>" +
        "<xsl:template match=\"/\"><p><xsl:value-of select=\"count(//r:Resource)\"/> resources</p></xsl:template>" +
        "</xsl:stylesheet>"));

    // contentType sets the answer's type, and xsldoc names the stylesheet that transforms the XML
    // answer.
    String answer = browser.get(new VersionHistory(), "xmldoc=/home/SCOTT/v.txt&xsldoc=/home/SCOTT/names.xsl&contentType=text/html");

    assertEquals("text/html", browser.contentType);
    // The count of three is the current resource plus the two versions in its history.
    assertEquals("<p>3 resources</p>", answer.trim());
    assertFalse(answer.contains("<?xml"));
  }
}
