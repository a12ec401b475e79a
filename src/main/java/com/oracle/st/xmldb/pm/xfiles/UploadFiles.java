/*
 * Handles an authenticated multipart upload: the request body is processed by a
 * MultipartProcessorImpl bound to the servlet's data source, and the work is committed. The form
 * fields from that body then fill the inherited fields for the XSL path, repository path,
 * directory-listing flag and content type. The resource at the uploaded repository path is
 * returned as the target, while getXMLType is unsupported and always throws. On a null-pointer,
 * SQL, naming or I/O failure, emptyStream is called on the processor before the exception is
 * rethrown, the checked ones wrapped in ServletException.
 */
package com.oracle.st.xmldb.pm.xfiles;

import com.oracle.st.xmldb.pm.jndi.JNDIResource;
import com.oracle.st.xmldb.pm.jndi.shared.NotImplementedException;
import com.oracle.st.xmldb.pm.multipart.MultipartProcessor;
import com.oracle.st.xmldb.pm.multipart.MultipartProcessorImpl;

import java.io.IOException;
import java.sql.SQLException;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.xdb.XMLType;

public class UploadFiles extends GenericXFilesServlet
{
  /**
   * Uploads require an authenticated user but no servlet context.
   */
  protected boolean authenticationRequired() { return true; }
  protected boolean servletContextRequired() { return false; }

  public static String UPLOAD_LANGUAGE      = "UploadLanguage";
  public static String UPLOAD_CHARACTERSET  = "UploadCharset";
  public static String RESOURCE_FILENAME    = "SaveAs";
  public static String RESOURCE_DESCRIPTION = "Description";

  public XMLType getXMLType(HttpServletRequest request, HttpServletResponse response)
    throws ServletException  { throw new ServletException(new NotImplementedException()); }
  
  public JNDIResource getTargetResource(HttpServletRequest request, HttpServletResponse response)
    throws ServletException  {

    if (DEBUG) {
      System.out.println("UploadFiles.getTargetResource() : Content Type   = "+request.getContentType());
      System.out.println("UploadFiles.getTargetResource() : Content Length = "+request.getContentLength());
      System.out.println("UploadFiles.getTargetResource() : Method         = "+request.getMethod());
    }
      
    MultipartProcessor multipart = null;
    
    try {

      // The body is multipart, so every later parameter is read from the processor, not the
      // request; processing must finish before any getParameter call.
      multipart = new MultipartProcessorImpl(request,getDataSource());
      multipart.processServletInputStream();
      // The commit comes after processing and before the resource is read back, so the lookup
      // below sees what processing wrote in this transaction.
      getDataSource().commit();
      
      xslResourcePath = multipart.getParameter(GenericXFilesServlet.XSL_RESOURCE_PATH);
      xdbResourcePath = multipart.getParameter(GenericXFilesServlet.XDB_RESOURCE_PATH);
      
      String listDirectoryString = multipart.getParameter(GenericXFilesServlet.LIST_DIRECTORY);
      // An absent field leaves listDirectory unchanged; a present one sets it true only for "true"
      // in any case, so "yes" gives false.
      if (listDirectoryString != null) {
        listDirectory = listDirectoryString.equalsIgnoreCase("true");
      }
      
      contentType = multipart.getParameter(GenericXFilesServlet.CONTENT_TYPE);
      response.setContentType(contentType);

      return getDataSource().getResourceDocument(xdbResourcePath,true);
      
    } catch (NullPointerException npe) {
      // Each handler calls emptyStream on the processor before rethrowing.
      multipart.emptyStream();
      throw npe;  
    } catch (SQLException sqle) {     
      multipart.emptyStream();
      throw new ServletException(sqle);  
    } catch (NamingException ne) {     
      multipart.emptyStream();
      throw new ServletException(ne);  
    } catch (IOException ioe) {     
      multipart.emptyStream();
      throw new ServletException(ioe);  
    }
  }  
}
