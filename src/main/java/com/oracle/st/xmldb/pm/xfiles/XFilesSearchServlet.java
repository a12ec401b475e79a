/*
 * Base class for search servlets that need authentication and a servlet context and answer with an
 * XMLType, not a repository resource, so getTargetResource always throws. getParameters reads the
 * table, owner, column, operation, value and path request parameters after the inherited ones.
 * processTarget fixes the target to XMLType before delegating to the base. appendParameters echoes
 * the table, owner, column and operation into the response as xfiles-prefixed elements, after the
 * base parameters. The operation constants are the values subclasses compare currentOperation
 * against, as XDBReposSearch does for doSearch.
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

public abstract class XFilesSearchServlet extends GenericXFilesServlet {

  protected boolean authenticationRequired() { return true; }
  protected boolean servletContextRequired() { return true; }

  /**
   * Request parameter names read by getParameters; the same strings serve as local names of the
   * echoed elements.
   */
  public static String TARGET_TABLE_PARAMETER       = "targetTable";
  public static String TARGET_TABLE_OWNER_PARAMETER = "targetTableOwner";
  public static String TARGET_COLUMN_PARAMETER      = "targetColumn";
  public static String TARGET_PATH_PARAMETER        = "targetPath";
  public static String TARGET_VALUE_PARAMETER       = "targetValue";
  public static String SEARCH_OPERATION_PARAMETER   = "searchOperation";
  
  public static String NODE_MAP_ELEMENT    = "NodeMap";
  public static String QUERY_BLOCK_ELEMENT = "Query";
  
  /**
   * Values expected in the searchOperation parameter; subclasses compare them to currentOperation
   * case-insensitively.
   */
  public static String NEW_SEARCH_OPERATION       = "newSearch";
  public static String ADD_ELEMENT_OPERATION      = "addElement";
  public static String ADD_ATTRIBUTE_OPERATION    = "addAttribute";
  public static String UPDATE_PREDICATE_OPERATION = "updatePredicate";
  public static String DO_SEARCH_OPERATION        = "doSearch";
  
  /**
   * Read from the request but, unlike the table, owner, column and operation, not echoed by
   * appendParameters.
   */
  protected String targetValue;
  protected String targetPath;
  
  protected XMLType nodeMap;
  protected XMLType queryBlock;
  
  /**
   * Set from searchOperation in getParameters, and subclasses branch on it when building the
   * response.
   */
  protected String currentOperation;
  protected String targetTable;
  protected String targetTableOwner;
  protected String targetColumn;
    
  public JNDIResource getTargetResource(HttpServletRequest request, HttpServletResponse response)
    throws ServletException  { throw new ServletException(new NotImplementedException()); }
  
  protected void processTarget(HttpServletRequest request, HttpServletResponse response) throws ServletException {
    // The target is set before the base processing runs, so that processing handles the request as
    // an XMLType result.
    this.target = GenericXFilesServlet.TARGET_IS_XMLTYPE; 
    super.processTarget(request, response);
  }
   
  protected void setParameters() {
  }
  
  protected void getParameters(HttpServletRequest request, HttpServletResponse response)
    throws IOException, SAXException, NamingException {
    // Inherited parameters are read first, then the six search parameters, each through
    // readParameter.
    super.getParameters(request, response);
    this.targetTable      = readParameter(request,TARGET_TABLE_PARAMETER);
    this.targetTableOwner = readParameter(request,TARGET_TABLE_OWNER_PARAMETER);
    this.targetColumn     = readParameter(request,TARGET_COLUMN_PARAMETER);
    this.currentOperation = readParameter(request,SEARCH_OPERATION_PARAMETER);    
    this.targetValue      = readParameter(request,TARGET_VALUE_PARAMETER);
    this.targetPath       = readParameter(request,TARGET_PATH_PARAMETER);
  }
   
  protected void appendParameters(Document doc,HttpServletRequest request)
    throws IOException, NamingException, SQLException {    
    // The base elements come first; the table, owner, column and operation follow in fixed order
    // under xfilesParameters.
    super.appendParameters(doc,request);
    
    Element targetTable = doc.createElementNS("http://xmlns.oracle.com/xfiles",XFilesSearchServlet.TARGET_TABLE_PARAMETER);    
    // The namespace plus xfiles prefix make the element serialize as xfiles:targetTable.
    targetTable.setPrefix("xfiles");
    xfilesParameters.appendChild(targetTable);
    Text text = doc.createTextNode(this.targetTable);      
    targetTable.appendChild(text);        

    Element targetTableOwner = doc.createElementNS("http://xmlns.oracle.com/xfiles",XFilesSearchServlet.TARGET_TABLE_OWNER_PARAMETER);    
    targetTableOwner.setPrefix("xfiles");
    xfilesParameters.appendChild(targetTableOwner);
    text = doc.createTextNode(this.targetTableOwner);      
    targetTableOwner.appendChild(text);        
        
    Element targetColumn = doc.createElementNS("http://xmlns.oracle.com/xfiles",XFilesSearchServlet.TARGET_COLUMN_PARAMETER);    
    targetColumn.setPrefix("xfiles");
    xfilesParameters.appendChild(targetColumn);
    text = doc.createTextNode(this.targetColumn);      
    targetColumn.appendChild(text);        

    Element searchOperation = doc.createElementNS("http://xmlns.oracle.com/xfiles",XFilesSearchServlet.SEARCH_OPERATION_PARAMETER);    
    searchOperation.setPrefix("xfiles");
    xfilesParameters.appendChild(searchOperation);
    // The raw operation string is echoed so the response shows which step produced it.
    text = doc.createTextNode(this.currentOperation);       
    searchOperation.appendChild(text);        
  }    
}
