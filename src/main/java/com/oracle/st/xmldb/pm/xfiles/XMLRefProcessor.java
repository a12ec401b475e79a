/*
 * Resolves a reference passed in the xmlref request parameter into an XMLType and returns it,
 * requiring authentication but no servlet context. getParameters reads the reference, and
 * processTarget marks the target as an XMLREF before delegating to the base class. getXMLType then
 * passes the stored reference to the service provider's deReference. Requests for a target
 * resource are not supported.
 */
package com.oracle.st.xmldb.pm.xfiles;

import com.oracle.st.xmldb.pm.jndi.JNDIResource;
import com.oracle.st.xmldb.pm.jndi.shared.NotImplementedException;

import java.io.IOException;
import java.sql.SQLException;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.xdb.XMLType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class XMLRefProcessor extends GenericXFilesServlet {

    public static String XMLREF_PARAMETER = "xmlref";
    
    /**
     * Set by getParameters and read by getXMLType and appendParameters; it holds whatever the
     * latest getParameters call read.
     */
    private String     xmlref;
    
   protected boolean authenticationRequired() 
    {
        return true;
    }
    
    protected boolean servletContextRequired() 
    {
        return false;
    }
    
    /**
     * Always fails with a ServletException wrapping NotImplementedException, so this servlet
     * produces content only through getXMLType.
     */
    public JNDIResource getTargetResource(HttpServletRequest request, HttpServletResponse response) throws ServletException
    {
        throw new ServletException(new NotImplementedException());
    }
    
    public XMLType getXMLType(HttpServletRequest request, HttpServletResponse response) throws ServletException 
    {
        try {        
            if (DEBUG) System.out.println("XMLIndexSearch.getXMLType() : Reference = "+xmlref);
            // The result of deReference is returned as is; a NamingException from the call is
            // wrapped in ServletException.
            return getXFilesServiceProvider().deReference(xmlref);
        }
        catch (NamingException ne) {
            throw new ServletException(ne);
        }
    }
    
    protected void processTarget(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        // The target type is set first so the base processing runs with the XMLREF target.
        target = TARGET_IS_XMLREF;
        super.processTarget(request,response);
    }
    
    protected void setParameters() {
    }
    
    protected void getParameters(HttpServletRequest request, HttpServletResponse response) throws IOException,
                                                                                                  SAXException, 
                                                                                                  NamingException
    {
        super.getParameters(request,response);
        xmlref = readParameter(request,XMLREF_PARAMETER);
    }
    
    protected void appendParameters(Document doc, HttpServletRequest request) throws IOException,
                                                                                     NamingException,
                                                                                     SQLException
    {
        super.appendParameters(doc,request);

        // The reference is echoed into xfilesParameters as an xfiles:xmlref element in the xfiles
        // namespace.
        Element xmlref = doc.createElementNS("http://xmlns.oracle.com/xfiles",XMLREF_PARAMETER);
        xmlref.setPrefix("xfiles");
        xfilesParameters.appendChild(xmlref);
        Text text = doc.createTextNode(this.xmlref);
        xmlref.appendChild(text);
    }
    
}
