package com.oracle.st.xmldb.pm.xfiles;

import java.sql.SQLException;
import java.util.Set;

import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import oracle.xdb.XMLType;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A ServletContext whose state is one XML document per session, loaded and saved through
 * XFilesServices. Only the context-item methods do real work; every other interface method returns
 * null or 0, or does nothing.
 */
public class XFilesServletContext implements ServletContext {

  // Debug Flag
  private static final boolean DEBUG = true;
  
  // Session ID for this servlet context
  private String sessionID;
  
  // XMLType containing the servlet context document
  private XMLType servletContext;
  
  // XFilesServices object to service this XFilesServletContext
  private XFilesServices xfilesServices;
  
  /*----------------------------------------------------------------------------
  ** XFilesServletContext()
  **---------------------------------------------------------------------------*/
  public XFilesServletContext(String sessionID, XFilesServices xfilesServices)
  throws NamingException{
    if (DEBUG) {System.out.println("XFileServletContext() : Created Servlet Context.");}
    this.sessionID = sessionID;
    this.xfilesServices = xfilesServices;
    // The document is loaded once, here. Later reads and writes use this in-memory copy until
    // persistServletContext stores it.
    servletContext = this.xfilesServices.getServletContext( this.sessionID );
  }

  /*----------------------------------------------------------------------------
  ** sessionStateTimeout()
  ** could be due to a bad sessionId
  **---------------------------------------------------------------------------*/
  public boolean sessionStateTimeout() {
    // A null document means the id matched no stored context, whether it expired or was never
    // valid. getContextItem and setContextItem would then throw NullPointerException, so check
    // this first.
    return servletContext == null;
  }

  /*----------------------------------------------------------------------------
  ** persistServletContext
  **---------------------------------------------------------------------------*/
  public void persistServletContext()
  throws NamingException{
    if (DEBUG) { System.out.println("XFileServletContext().persistServletContext : Entering Method."); }
    // Writes the whole document back. Changes from setContextItem are lost if this is not called.
    xfilesServices.setServletContext( sessionID, servletContext );
  }
  
  /*----------------------------------------------------------------------------
  ** getContextItem()
  **---------------------------------------------------------------------------*/
  public Element getContextItem( String item )
  throws NamingException{
    if (DEBUG) { System.out.println("XFileServletContext().getContextItem() : Item = "+item); }
    try {
      // Only direct children of the root are items, so an element of the same name nested inside
      // another item never matches. The first match wins, and no match returns null.
      NodeList nl = ((XMLElement) servletContext.getDOM().getDocumentElement()).
                                   getChildrenByTagName( item );
      if (nl.getLength() > 0) {
        return (Element) nl.item(0);
      } else {
        return null;
      }
    } catch (SQLException sqle) {
      NamingException ne = new NamingException();
      ne.setRootCause(sqle);
      throw ne;
    }
  }
  
  /*----------------------------------------------------------------------------
  ** setContextItem()
  **---------------------------------------------------------------------------*/
  public void setContextItem( Element element )
  throws NamingException {
    if (DEBUG) { System.out.println("XFileServletContext().setContextItem() : Item = "+element.getNodeName()); }
    try {
      Element root = servletContext.getDOM().getDocumentElement();
      NodeList nl = ((XMLElement) root).getChildrenByTagName(element.getNodeName());
      // Only the first same-named item, a direct child of the root, is removed, which keeps at
      // most one item per name.
      if (nl.getLength() > 0) {
        root.removeChild(nl.item(0));
      }
      // The element comes from another document, so it is deep-imported before appending. The
      // replaced item always ends up as the last child of the root.
      root.appendChild( servletContext.getDOM().importNode( element, true ) );
      return;
    } catch (SQLException sqle) {
      NamingException ne = new NamingException();
      ne.setRootCause(sqle);
      throw ne;
    }
  }

  // All methods below are implemented as methods required 
  // by the interface definition.  None of these components are currently 
  // utilized in the XFilesServletContext implementation.
  
  /**
   * Implemented for interface only
   */
  public javax.servlet.ServletContext getContext(String uripath) { return null; }
  
  /**
   * Implemented for interface only
   */
  public int getMajorVersion() { return 0; }

  /**
   * Implemented for interface only
   */
  public int getMinorVersion() { return 0; }
  
  /**
   * Implemented for interface only
   */
  public String getMimeType(String file) { return null; }
  
  /**
     * Implemented for interface only
   */
  public Set getResourcePaths(java.lang.String path) { return null; }
  
  /**
   * Implemented for interface only
   */
  public java.net.URL getResource(java.lang.String path) 
  throws java.net.MalformedURLException { return null; }
  
  /**
   * Implemented for interface only
   */
  public java.io.InputStream getResourceAsStream(java.lang.String path) { return null; }
  
  /**
   * Implemented for interface only
   */
  public javax.servlet.RequestDispatcher getRequestDispatcher(java.lang.String path) 
  { return null; }
  
  /**
   * Implemented for interface only
   */
  public javax.servlet.RequestDispatcher getNamedDispatcher(java.lang.String name)
  { return null; }
  
  /**
   * Implemented for interface only
   */
  public javax.servlet.Servlet getServlet(java.lang.String name) 
  throws ServletException { return null; }
  
  /**
   * Implemented for interface only
   */
  public java.util.Enumeration getServlets() { return null; }
  
  /**
   * Implemented for interface only
   */
  public java.util.Enumeration getServletNames() { return null; }
  
  /**
   * Implemented for interface only
   */
  public void log(java.lang.String message) { }
  
  /**
   * Implemented for interface only
   */
  public void log(java.lang.Exception exception, java.lang.String message) { }
  
  /**
   * Implemented for interface only
   */
  public void log(java.lang.String message, java.lang.Throwable throwable) { }
  
  /**
   * Implemented for interface only
   */
  public java.lang.String getRealPath(java.lang.String path) { return null; }
  
  /**
   * Implemented for interface only
   */
  public java.lang.String getServerInfo() { return null; }
  
  /**
   * Implemented for interface only
   */
  public java.lang.String getInitParameter(java.lang.String name) { return null; }
  
  /**
   * Implemented for interface only
   */
  public java.util.Enumeration getInitParameterNames() { return null; }
  
  /**
   * Implemented for interface only
   */
  public java.lang.Object getAttribute(java.lang.String name) { return null; }
  
  /**
   * Implemented for interface only
   */
  public java.util.Enumeration getAttributeNames() { return null; }
  
  /**
   * Implemented for interface only
   */
  public void setAttribute(java.lang.String name, java.lang.Object value) { }
  
  /**
   * Implemented for interface only
   */
  public void removeAttribute(java.lang.String name) { }
  
  /**
   * Implemented for interface only
   * @see ServletContext#getServletContextName
   */
  public java.lang.String getServletContextName() { return null; }

  /**
   * Implemented for interface only
   */
  public java.lang.String getContextPath() { return null; }

}
