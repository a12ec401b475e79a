package com.oracle.st.xmldb.pm.xfiles;

import com.oracle.st.xmldb.pm.StandInStore;
import com.oracle.st.xmldb.pm.jndi.JNDIInitialContext;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class XDBReposSearchTest
{
  /**
   * The value ends with "includeSubfolders=" so each call appends "true" or "false".
   */
  private static final String SEARCH = "searchOperation=doSearch&targetFolder=/home/SCOTT&searchCriteria=widget&includeSubfolders=";

  @Test
  public void findsNamesAndTextInTheFolderOrItsTree() throws Exception
  {
    StandInStore.useNewStore("SCOTT");
    JNDIInitialContext scott = StandInStore.open(JNDIInitialContext.JDBC_CONTEXT_FACTORY, "/", StandInStore.connect("SCOTT"));
    scott.createFolderTree("/home/SCOTT/sub");
    scott.bind("/home/SCOTT/top.txt", StandInStore.stream("The Widget list"));
    scott.bind("/home/SCOTT/Widgets.bin", StandInStore.stream("-"));
    scott.bind("/home/SCOTT/other.txt", StandInStore.stream("nothing here"));
    scott.bind("/home/SCOTT/sub/deep.xml", StandInStore.stream("<a>WIDGET</a>"));
    Browser browser = new Browser();

    // Searching the whole tree finds 3 resources: the two at the top level plus sub/deep.xml.
    String tree = browser.get(new XDBReposSearch(), SEARCH + "true");
    assertEquals(3, Browser.count(tree, "<Result "));
    assertTrue(tree.contains("<Result path=\"/home/SCOTT/sub/deep.xml\">"));
    assertTrue(tree.contains("<Result path=\"/home/SCOTT/Widgets.bin\">"));
    assertTrue(tree.contains("<Result path=\"/home/SCOTT/top.txt\">"));

    // Without subfolders, deep.xml under /home/SCOTT/sub drops out, which leaves 2 results, and
    // the flag is echoed back as false.
    String folder = browser.get(new XDBReposSearch(), SEARCH + "false");
    assertEquals(2, Browser.count(folder, "<Result "));
    assertFalse(folder.contains("deep.xml"));
    assertTrue(folder.contains("<xfiles:includeSubfolders>false</xfiles:includeSubfolders>"));

    // newSearch runs nothing, yet the page still carries the criteria that were sent.
    String other = browser.get(new XDBReposSearch(), "searchOperation=newSearch&targetFolder=/home/SCOTT&searchCriteria=widget");
    assertFalse(other.contains("SearchResults"));
    assertTrue(other.contains("<xfiles:searchCriteria>widget</xfiles:searchCriteria>"));
  }
}
