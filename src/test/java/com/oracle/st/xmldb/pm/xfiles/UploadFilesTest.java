/*
 * Posts multipart uploads to the UploadFiles servlet through Browser, and checks both the XML
 * answer and what was stored, reading files back through an XFilesDataSource connected as SCOTT.
 * The first test uploads two files with folder, description, language and character set fields,
 * then a third under a SaveAs name. The second shows an ANONYMOUS store getting a sign-in
 * challenge and storing nothing.
 */
package com.oracle.st.xmldb.pm.xfiles;

import com.oracle.st.xmldb.pm.StandInStore;
import com.oracle.st.xmldb.pm.jndi.JNDIResource;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class UploadFilesTest
{
  private static String content(XFilesDataSource data, String path) throws Exception
  {
    return StandInStore.read(data.getResourceContent(path));
  }

  @Test
  public void uploadsFilesIntoTheFolderWithTheirProperties() throws Exception
  {
    StandInStore.useNewStore("SCOTT");
    Map<String, String> fields = new LinkedHashMap<String, String>();
    // xmldoc names the target folder, and the answer lists that folder.
    fields.put("xmldoc", "/home/SCOTT");
    fields.put("Description", "Two files");
    fields.put("UploadLanguage", "en-GB");
    fields.put("UploadCharset", "ISO-8859-1");
    fields.put("contentType", "text/xml");
    Browser browser = new Browser();
    String answer = browser.post(new UploadFiles(), fields, "a.txt", "alpha", "b.xml", "<b>beta</b>");

    assertEquals(200, browser.status);
    assertEquals("text/xml", browser.contentType);
    assertTrue(answer.contains("<xfiles:CurrentPath>/home/SCOTT</xfiles:CurrentPath>"));
    // Only the text from DirectoryContents onward is searched, so the display names must come from
    // the listing.
    String listing = answer.substring(answer.indexOf("DirectoryContents"));
    assertTrue(listing.contains("<DisplayName>a.txt</DisplayName>") && listing.contains("<DisplayName>b.xml</DisplayName>"));

    XFilesDataSource data = new XFilesDataSource(StandInStore.connect("SCOTT"));
    assertEquals("alpha", content(data, "/home/SCOTT/a.txt"));
    assertEquals("<b>beta</b>", content(data, "/home/SCOTT/b.xml"));
    JNDIResource b = data.getResourceDocument("/home/SCOTT/b.xml", false);
    // Description becomes the comment, and UploadLanguage and UploadCharset become the language
    // and character set.
    assertEquals("Two files", b.getComment());
    assertEquals("en-GB", b.getLanguage());
    assertEquals("ISO-8859-1", b.getCharacterSet());

    // SaveAs names the stored file.
    fields.put("SaveAs", "renamed.txt");
    // fields still holds the earlier entries, so SaveAs is the only new field in this second post.
    browser.post(new UploadFiles(), fields, "c.txt", "gamma");
    assertEquals("gamma", content(data, "/home/SCOTT/renamed.txt"));
  }

  @Test
  public void anonymousIsAskedToSignIn() throws Exception
  {
    StandInStore.useNewStore("ANONYMOUS");
    Map<String, String> fields = new LinkedHashMap<String, String>();
    fields.put("xmldoc", "/public");
    Browser browser = new Browser();
    String answer = browser.post(new UploadFiles(), fields, "a.txt", "alpha");

    // With ANONYMOUS as the store's user, the servlet answers 401 with a Basic challenge and an
    // empty body.
    assertEquals(HttpServletResponse.SC_UNAUTHORIZED, browser.status);
    assertEquals("Basic realm=\"XFiles\"", browser.headers.get("WWW-Authenticate"));
    assertEquals("", answer);
    // This lookup gives null for a missing path, so nothing was stored.
    assertNull(new XFilesDataSource(StandInStore.connect("SCOTT")).getInitialContext().lookup("/public/a.txt"));
  }
}
