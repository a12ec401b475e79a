package com.oracle.st.xmldb.pm.multipart;

import java.io.IOException;
import java.sql.SQLException;

import javax.naming.NamingException;

/**
 * Reads a multipart/form-data request: its form fields, and its files, which are written into the
 * repository.
 */
public interface MultipartProcessor
{
  /**
   * Parses the whole body, then writes each file it carries. Form fields become readable through
   * getParameter only after this call.
   */
  public void processServletInputStream() throws IOException, SQLException, NamingException;

  /**
   * The value of a form field of the body, or null when the body has none of that name.
   */
  public String getParameter(String name);

  /**
   * Reads and discards what is left of the request body.
   */
  public void emptyStream();
}
