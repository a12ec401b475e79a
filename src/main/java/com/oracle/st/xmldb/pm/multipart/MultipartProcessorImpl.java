/*
 * Parses the request body into commons-fileupload items, keeping form fields in a map and
 * collecting the file parts, then stores each file under the folder given by the xmldoc field
 * through a JNDI rebind. After a file is stored, optional description, language and character-set
 * fields are set on the new resource and saved. Each file part's temporary storage is deleted once
 * its write ends, whether or not it succeeded. getParameter returns null until
 * processServletInputStream has run.
 */
package com.oracle.st.xmldb.pm.multipart;

import com.oracle.st.xmldb.pm.jndi.JNDIResource;
import com.oracle.st.xmldb.pm.jndi.shared.DocumentImpl;
import com.oracle.st.xmldb.pm.xfiles.GenericXFilesServlet;
import com.oracle.st.xmldb.pm.xfiles.UploadFiles;
import com.oracle.st.xmldb.pm.xfiles.XFilesDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Parses a multipart/form-data request with commons-fileupload and writes each uploaded file into
 * the folder named by the xmldoc field, through the data source's JNDI context.
 */
public class MultipartProcessorImpl implements MultipartProcessor
{
  private HttpServletRequest request;
  private XFilesDataSource dataSource;
  /**
   * A field sent more than once keeps only its last value, since put replaces the earlier one.
   */
  private Map<String, String> parameters = new HashMap<String, String>();

  public MultipartProcessorImpl(HttpServletRequest request, XFilesDataSource dataSource)
  {
    this.request = request;
    this.dataSource = dataSource;
  }

  public void processServletInputStream() throws IOException, SQLException, NamingException
  {
    List<FileItem> items;
    try
    {
      items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request);
    }
    catch (FileUploadException fue)
    {
      // Wrapped so the parse error fits the interface's IOException, with the original kept as the
      // cause.
      IOException ioe = new IOException(fue.getMessage());
      ioe.initCause(fue);
      throw ioe;
    }

    // Fields may follow the files in the body, so every field is read before any file is written.
    String encoding = request.getCharacterEncoding() != null ? request.getCharacterEncoding() : "UTF-8";
    List<FileItem> files = new ArrayList<FileItem>();
    for (int i = 0; i < items.size(); i++)
    {
      FileItem item = items.get(i);
      if (item.isFormField())
      {
        // Field bytes are decoded with the request's declared encoding, or UTF-8 when it declares
        // none.
        parameters.put(item.getFieldName(), item.getString(encoding));
      }
      else if (item.getName() != null && item.getName().length() > 0)
      {
        files.add(item);
      }
    }

    for (int i = 0; i < files.size(); i++)
    {
      FileItem item = files.get(i);
      try
      {
        writeFile(item);
      }
      finally
      {
        // Runs even when writeFile throws, so the part's temporary storage goes away; the
        // exception still ends the loop and later files are not written.
        item.delete();
      }
    }
  }

  private void writeFile(FileItem item) throws IOException, NamingException
  {
    String folder = getParameter(GenericXFilesServlet.XDB_RESOURCE_PATH);
    // When given, this one name is used for every file of the request.
    String name = getValue(UploadFiles.RESOURCE_FILENAME);
    if (name == null)
    {
      // Some browsers send the client's full path: keep only its last segment.
      name = item.getName();
      // For C:\docs\a.txt the last backslash is at 7, giving a.txt; with no separator both indexes
      // are -1, so the whole name is kept.
      name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
    }
    // Folder /home and name a.txt give /home/a.txt; a folder already ending in / gets no second
    // slash.
    String path = folder.endsWith("/") ? folder + name : folder + "/" + name;
    if (DocumentImpl.DEBUG) System.out.println("MultipartProcessorImpl.writeFile() : Path = " + path + ", Size = " + item.getSize());

    InputStream is = item.getInputStream();
    try
    {
      // rebind replaces whatever is already bound at path instead of failing.
      dataSource.getInitialContext().rebind(path, is);
    }
    finally
    {
      is.close();
    }

    String description = getValue(UploadFiles.RESOURCE_DESCRIPTION);
    String language = getValue(UploadFiles.UPLOAD_LANGUAGE);
    String characterSet = getValue(UploadFiles.UPLOAD_CHARACTERSET);
    // With none of the three fields set, the resource is not looked up or saved again.
    if (description == null && language == null && characterSet == null)
    {
      return;
    }
    JNDIResource res = dataSource.getResourceDocument(path, false);
    if (description != null)
    {
      res.setComment(description);
    }
    if (language != null)
    {
      res.setLanguage(language);
    }
    if (characterSet != null)
    {
      res.setCharacterSet(characterSet);
    }
    res.save();
  }

  /**
   * A form field's value, or null when it is absent or empty.
   */
  private String getValue(String name)
  {
    String value = getParameter(name);
    return (value == null || value.length() == 0) ? null : value;
  }

  public String getParameter(String name)
  {
    return parameters.get(name);
  }

  public void emptyStream()
  {
    try
    {
      InputStream is = request.getInputStream();
      byte[] buffer = new byte[8192];
      while (is.read(buffer) != -1)
      {
      }
    }
    catch (IOException ioe)
    {
      // Nothing more can be read: the stream is as empty as it will get.
    }
  }
}
