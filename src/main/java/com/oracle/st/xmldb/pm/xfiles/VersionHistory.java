/*
 * Serves a resource's version history without requiring authentication. getTargetResource asks the
 * data source for the versioned resource at the inherited xdbResourcePath and wraps a naming
 * failure in ServletException; getXMLType is unsupported and always throws. appendXmlUrl adds an
 * xmlURL element that links back to the base URI with the current view state as query parameters.
 */
package com.oracle.st.xmldb.pm.xfiles;

import com.oracle.st.xmldb.pm.jndi.JNDIResource;
import com.oracle.st.xmldb.pm.jndi.shared.NotImplementedException;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.xdb.XMLType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class VersionHistory extends GenericXFilesServlet {
  /**
   * Only read here, as the RESID value in appendXmlUrl; an unassigned value appears there as the
   * text "null".
   */
  protected String resourceId;
  
  protected boolean authenticationRequired() { return false; }
  protected boolean servletContextRequired() { return false; }

  public XMLType getXMLType(HttpServletRequest request, HttpServletResponse response)
    throws ServletException { throw new ServletException(new NotImplementedException()); }
  
  protected JNDIResource getTargetResource(HttpServletRequest request, HttpServletResponse response)
    throws ServletException  {
  
    try {
      return getDataSource().getVersionedResource(xdbResourcePath);
    } catch (NamingException ne) {
      throw new ServletException(ne);
    }
  }

  /**
   * Append an XML URL Element to the XML document which represents the current context.
   * 
   * @param doc The XMLDocument containing the current Response.
   */  
  protected void appendXmlUrl(Document doc,String baseURI) {
    
    Element elem = doc.createElementNS("http://xmlns.oracle.com/xfiles","xmlURL");    
    // Values are concatenated as they are; baseURI "/x", path "/home/a.xml", listDirectory false,
    // resourceId "42" give
    // "/x?xmldoc=/home/a.xml&contentType=text/xml&listDir=false&target=…&RESID=42".
    Text text = doc.createTextNode(baseURI+"?xmldoc="+this.xdbResourcePath+"&contentType=text/xml&listDir="+this.listDirectory+"&target="+this.target+"&RESID="+resourceId);      
    elem.appendChild(text);
    // The element becomes the last child of the response's root element.
    doc.getDocumentElement().appendChild(elem);
    
  }
}
