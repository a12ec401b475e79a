/*
 * Runs a simple repository search without requiring authentication. getParameters adds the target
 * folder, include-subfolders flag and search criteria to the base search parameters. getXMLType
 * takes the provider's response document and, when the operation is doSearch, imports the search
 * result's root element into it. appendParameters echoes the three values as xfiles-prefixed
 * elements. getParameters has to run before getXMLType and appendParameters, because both read the
 * fields it fills.
 */
package com.oracle.st.xmldb.pm.xfiles;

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

public class XDBReposSearch extends XFilesSearchServlet {

  /**
   * Overrides the base class, which requires authentication, so this search is open.
   */
  protected boolean authenticationRequired() { return false; }

  public static String TARGET_FOLDER_PARAMETER = "targetFolder";
  public static String INCLUDE_SUBFOLDERS_PARAMETER = "includeSubfolders";
  public static String SEARCH_CRITERIA_PARAMETER = "searchCriteria";
  
  private String targetFolder;
  private boolean includeSubFolders;
  private String searchCriteria;
    
  public XMLType getXMLType(HttpServletRequest request, HttpServletResponse response)
    throws ServletException  {

    try {
      if (DEBUG) {
        System.out.println("XDBReposSearch.getXMLType() : Operation = "+this.currentOperation);
      }  
      XMLType responseDocument = getXFilesServiceProvider().getResponseDocument();
      Document doc = responseDocument.getDOM();

      // Any other operation returns the response document with no search result added.
      if (this.currentOperation.equalsIgnoreCase(DO_SEARCH_OPERATION)) {
        XMLType queryResult = getXFilesServiceProvider().simpleRepositorySearch(this.targetFolder, this.includeSubFolders, this.searchCriteria);      
        // The result lives in another DOM document, so its root is deep-copied with importNode
        // before appending; the source XMLType can then be closed.
        doc.getDocumentElement().appendChild(doc.importNode(queryResult.getDOM().getDocumentElement(),true));
        queryResult.close();
      }
      
      if (DEBUG) {
        System.out.println("XDBReposSearch.getXMLType() : Response Document = ");
        // Debug only: the whole response document is written to standard output.
        responseDocument.writeToOutputStream(System.out);
        System.out.flush();
      }  

      return responseDocument;     
      
    } catch (SQLException sqle) {     
      throw new ServletException(sqle);  
    } catch (NamingException ne) {     
      throw new ServletException(ne);  
    }
  } 

  protected void processTarget(HttpServletRequest request, HttpServletResponse response) throws ServletException {
    // The target is set before the base processing runs, so that processing sees the XMLType
    // target.
    this.target = GenericXFilesServlet.TARGET_IS_XMLTYPE; 
    super.processTarget(request, response);
  }
   
  protected void setParameters() {
  }
  
  protected void getParameters(HttpServletRequest request, HttpServletResponse response)
    throws IOException, SAXException, NamingException {
    super.getParameters(request, response);
    this.targetFolder = readParameter(request,TARGET_FOLDER_PARAMETER);
    // Only "true" in any case gives true, so "True" is true and "yes" or "1" is false.
    this.includeSubFolders = (readParameter(request,INCLUDE_SUBFOLDERS_PARAMETER)).equalsIgnoreCase("TRUE");
    this.searchCriteria = readParameter(request,SEARCH_CRITERIA_PARAMETER);
  }
   
  protected void appendParameters(Document doc,HttpServletRequest request)
    throws IOException, NamingException, SQLException {    
    // The base parameters come first; the three search values follow them in the inherited
    // xfilesParameters element.
    super.appendParameters(doc,request);
    
    // Each element gets the xfiles namespace and prefix, so it serializes as xfiles:targetFolder
    // and its siblings.
    Element targetFolder = doc.createElementNS("http://xmlns.oracle.com/xfiles",XDBReposSearch.TARGET_FOLDER_PARAMETER);    
    targetFolder.setPrefix("xfiles");
    xfilesParameters.appendChild(targetFolder);
    Text text = doc.createTextNode(this.targetFolder);      
    targetFolder.appendChild(text);        

    Element includeSubFolders = doc.createElementNS("http://xmlns.oracle.com/xfiles",XDBReposSearch.INCLUDE_SUBFOLDERS_PARAMETER);    
    includeSubFolders.setPrefix("xfiles");
    xfilesParameters.appendChild(includeSubFolders);
    // Boolean.toString writes the flag as "true" or "false".
    text = doc.createTextNode(Boolean.toString(this.includeSubFolders));      
    includeSubFolders.appendChild(text);        
        
    Element searchCriteria = doc.createElementNS("http://xmlns.oracle.com/xfiles",XDBReposSearch.SEARCH_CRITERIA_PARAMETER);    
    searchCriteria.setPrefix("xfiles");
    xfilesParameters.appendChild(searchCriteria);
    text = doc.createTextNode(this.searchCriteria);      
    searchCriteria.appendChild(text);        
  }    
}
