package com.oracle.st.xmldb.pm.xfiles;

import com.oracle.st.xmldb.pm.jndi.JNDIResource;
import com.oracle.st.xmldb.pm.jndi.sql.GenericSQLServices;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import oracle.xdb.XMLType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Base of the XFiles servlets. GET and POST take the same path: connect, read the parameters, open
 * the session's servlet context where one is needed, answer with the target's XML (or its
 * transform by the stylesheet named in xsldoc), persist the servlet context and commit.
 */
public abstract class GenericXFilesServlet extends HttpServlet
{
  public static boolean DEBUG = true;

  /**
   * Request parameter names.
   */
  public static final String XSL_RESOURCE_PATH = "xsldoc";
  public static final String XDB_RESOURCE_PATH = "xmldoc";
  public static final String LIST_DIRECTORY    = "listDir";
  public static final String CONTENT_TYPE      = "contentType";
  public static final String TARGET            = "target";

  /**
   * Values of target that make the answer the subclass's getXMLType rather than a resource.
   */
  public static final String TARGET_IS_XMLTYPE = "XMLType";
  public static final String TARGET_IS_XMLREF  = "XMLRef";

  public static final String DEFAULT_CONTENT_TYPE = "text/xml";
  public static final String SESSION_COOKIE       = "XFILES_SESSION";
  public static final String ANONYMOUS_USER       = "ANONYMOUS";

  protected String  xslResourcePath;
  protected String  xdbResourcePath;
  protected boolean listDirectory;
  protected String  contentType;
  protected String  target;

  /**
   * The session id the request's cookie carried; null when it carried none, or one whose state has
   * timed out.
   */
  protected String XFILES_COOKIE;
  /**
   * The cookie for the session in use, for subclasses to send back.
   */
  protected Cookie xfilesCookie;
  protected XFilesServletContext servletContext;
  /**
   * The xfiles:xfilesParameters element that appendParameters adds to the answer.
   */
  protected Element xfilesParameters;

  private XFilesServices xfilesServices;
  private XFilesDataSource dataSource;

  protected abstract boolean authenticationRequired();
  protected abstract boolean servletContextRequired();
  protected abstract XMLType getXMLType(HttpServletRequest request, HttpServletResponse response) throws ServletException;
  protected abstract JNDIResource getTargetResource(HttpServletRequest request, HttpServletResponse response) throws ServletException;

  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    processRequest(request, response);
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    processRequest(request, response);
  }

  /**
   * The request state lives in fields of this single instance, so requests are taken one at a time.
   */
  private synchronized void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    GenericSQLServices sql = null;
    xfilesServices = null;
    dataSource = null;
    XFILES_COOKIE = null;
    xfilesCookie = null;
    servletContext = null;
    xfilesParameters = null;

    try
    {
      try
      {
        sql = new GenericSQLServices();
        xfilesServices = new XFilesServices(sql);
        dataSource = new XFilesDataSource(sql.getDatabaseConnection());

        if (authenticationRequired() && ANONYMOUS_USER.equalsIgnoreCase(sql.getDatabaseConnection().getUserName()))
        {
          response.setHeader("WWW-Authenticate", "Basic realm=\"XFiles\"");
          response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
          return;
        }

        getParameters(request, response);
        setParameters();
        if (servletContextRequired())
        {
          openServletContext(request);
        }

        processTarget(request, response);

        if (servletContext != null)
        {
          servletContext.persistServletContext();
        }
        dataSource.commit();
      }
      finally
      {
        if (dataSource != null)
        {
          dataSource.close();
        }
        if (sql != null)
        {
          sql.close();
        }
      }
    }
    catch (SQLException sqle)
    {
      throw new ServletException(sqle);
    }
    catch (NamingException ne)
    {
      throw new ServletException(ne);
    }
    catch (SAXException saxe)
    {
      throw new ServletException(saxe);
    }
  }

  /**
   * Opens the servlet context of the session named by the request's cookie or, when there is no
   * such cookie or its state has timed out, of a new session.
   */
  private void openServletContext(HttpServletRequest request) throws NamingException
  {
    Cookie[] cookies = request.getCookies();
    if (cookies != null)
    {
      for (int i = 0; i < cookies.length; i++)
      {
        if (SESSION_COOKIE.equals(cookies[i].getName()))
        {
          XFILES_COOKIE = cookies[i].getValue();
        }
      }
    }

    if (XFILES_COOKIE != null)
    {
      servletContext = new XFilesServletContext(XFILES_COOKIE, xfilesServices);
      if (servletContext.sessionStateTimeout())
      {
        if (DEBUG) System.out.println("GenericXFilesServlet.openServletContext() : Session timed out : " + XFILES_COOKIE);
        XFILES_COOKIE = null;
      }
    }

    String sessionID = XFILES_COOKIE;
    if (sessionID == null)
    {
      sessionID = xfilesServices.getSessionID();
      servletContext = new XFilesServletContext(sessionID, xfilesServices);
    }
    xfilesCookie = new Cookie(SESSION_COOKIE, sessionID);
  }

  protected XFilesDataSource getDataSource()
  {
    return dataSource;
  }

  protected XFilesServices getXFilesServiceProvider()
  {
    return xfilesServices;
  }

  protected XFilesServletContext getXFilesServletContext()
  {
    return servletContext;
  }

  /**
   * The request parameter's value, or "" when the request has none: callers use the value without
   * testing it for null, and echo it as text.
   */
  protected String readParameter(HttpServletRequest request, String name)
  {
    String value = request.getParameter(name);
    return value == null ? "" : value;
  }

  protected void getParameters(HttpServletRequest request, HttpServletResponse response)
    throws IOException, SAXException, NamingException
  {
    xdbResourcePath = readParameter(request, XDB_RESOURCE_PATH);
    xslResourcePath = readParameter(request, XSL_RESOURCE_PATH);
    listDirectory = "true".equalsIgnoreCase(readParameter(request, LIST_DIRECTORY));
    contentType = readParameter(request, CONTENT_TYPE);
    if (contentType.length() == 0)
    {
      contentType = DEFAULT_CONTENT_TYPE;
    }
    target = readParameter(request, TARGET);
    if (DEBUG) System.out.println("GenericXFilesServlet.getParameters() : xmldoc = " + xdbResourcePath + ", xsldoc = " + xslResourcePath + ", target = " + target);
  }

  /**
   * Hook for subclasses to derive their state from the parameters just read.
   */
  protected void setParameters()
  {
  }

  /**
   * Builds the answer and writes it to the response.
   */
  protected void processTarget(HttpServletRequest request, HttpServletResponse response) throws ServletException
  {
    try
    {
      XMLType xml;
      if (TARGET_IS_XMLTYPE.equalsIgnoreCase(target) || TARGET_IS_XMLREF.equalsIgnoreCase(target))
      {
        xml = getXMLType(request, response);
      }
      else
      {
        xml = getTargetResource(request, response).getXMLType();
      }

      Document doc = xml.getDOM();
      appendParameters(doc, request);
      appendXmlUrl(doc, request.getRequestURI());
      byte[] answer = xfilesServices.serializeXMLType(xml);

      response.setContentType(contentType == null || contentType.length() == 0 ? DEFAULT_CONTENT_TYPE : contentType);
      OutputStream os = response.getOutputStream();
      if (xslResourcePath == null || xslResourcePath.length() == 0)
      {
        os.write(answer);
      }
      else
      {
        transform(answer, os);
      }
      os.flush();
    }
    catch (SQLException sqle)
    {
      throw new ServletException(sqle);
    }
    catch (NamingException ne)
    {
      throw new ServletException(ne);
    }
    catch (IOException ioe)
    {
      throw new ServletException(ioe);
    }
    catch (TransformerException te)
    {
      throw new ServletException(te);
    }
  }

  /**
   * Writes the answer transformed by the stylesheet stored at xslResourcePath.
   */
  private void transform(byte[] answer, OutputStream os) throws NamingException, IOException, TransformerException
  {
    InputStream stylesheet = dataSource.getResourceContent(xslResourcePath);
    if (stylesheet == null)
    {
      throw new NameNotFoundException(xslResourcePath);
    }
    try
    {
      Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(stylesheet));
      transformer.transform(new StreamSource(new ByteArrayInputStream(answer)), new StreamResult(os));
    }
    finally
    {
      stylesheet.close();
    }
  }

  /**
   * Adds an xfiles:xfilesParameters element to the answer's root and echoes the base parameters
   * into it. Subclasses append their own parameters to xfilesParameters after calling this.
   */
  protected void appendParameters(Document doc, HttpServletRequest request)
    throws IOException, NamingException, SQLException
  {
    xfilesParameters = doc.createElementNS(JNDIResource.XFILES_NAMESPACE, "xfilesParameters");
    xfilesParameters.setPrefix("xfiles");
    doc.getDocumentElement().appendChild(xfilesParameters);

    appendParameter(doc, XDB_RESOURCE_PATH, xdbResourcePath);
    appendParameter(doc, XSL_RESOURCE_PATH, xslResourcePath);
    appendParameter(doc, LIST_DIRECTORY, Boolean.toString(listDirectory));
    appendParameter(doc, CONTENT_TYPE, contentType);
    appendParameter(doc, TARGET, target);
  }

  private void appendParameter(Document doc, String name, String value)
  {
    Element element = doc.createElementNS(JNDIResource.XFILES_NAMESPACE, name);
    element.setPrefix("xfiles");
    xfilesParameters.appendChild(element);
    if (value != null)
    {
      element.appendChild(doc.createTextNode(value));
    }
  }

  /**
   * Adds an xfiles:xmlURL element holding the URL that answers with this request's XML.
   */
  protected void appendXmlUrl(Document doc, String baseURI)
  {
    Element elem = doc.createElementNS(JNDIResource.XFILES_NAMESPACE, "xmlURL");
    elem.setPrefix("xfiles");
    elem.appendChild(doc.createTextNode(baseURI + "?xmldoc=" + xdbResourcePath + "&contentType=text/xml&listDir=" + listDirectory + "&target=" + target));
    doc.getDocumentElement().appendChild(elem);
  }
}
