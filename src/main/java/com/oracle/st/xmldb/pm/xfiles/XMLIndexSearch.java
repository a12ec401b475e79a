/*
 * Runs one step of an interactive search over an XML index identified by a path table and its
 * owner. Each request restores two documents from the servlet context: a node map and a query
 * block. It then changes them according to the current operation and returns them, or the query
 * results, in the response document. Finally it stores both back in the context so the next
 * request can continue. getParameters reads the path table values; appendParameters echoes them
 * back under xfilesParameters.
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

public class XMLIndexSearch extends XFilesSearchServlet {

    public static String PATH_TABLE_PARAMETER = "pathTable";
    public static String PATH_TABLE_OWNER_PARAMETER = "pathTableOwner";
    
    /**
     * Read from the request by getParameters. They select the index whose root node map and
     * namespaces seed a new search, they are passed to node-map expansion, and appendParameters
     * echoes them back.
     */
    public String pathTable;
    public String pathTableOwner;
    
    /**
     * Builds the response for one step of an incremental search; the step is chosen by
     * currentOperation, compared without regard to case.
     */
    public XMLType getXMLType(HttpServletRequest request,
                              HttpServletResponse response) throws ServletException
    {
        try
        {
            if (DEBUG) System.out.println("XMLIndexSearch.getXMLType() : Operation = " + currentOperation);
            // Without the cookie there is no stored search state to continue, so any requested
            // operation is treated as a new search.
            if (XFILES_COOKIE == null) currentOperation = NEW_SEARCH_OPERATION;
            // Both documents are restored from the servlet context on every call. A new search
            // replaces them; the other operations modify them.
            nodeMap = getXFilesServiceProvider().makeXMLType(getXFilesServletContext().getContextItem(NODE_MAP_ELEMENT));
            queryBlock = getXFilesServiceProvider().makeXMLType(getXFilesServletContext().getContextItem(QUERY_BLOCK_ELEMENT));
            XMLType responseDocument = getXFilesServiceProvider().getResponseDocument();
            Document doc = responseDocument.getDOM();
            if (currentOperation.equalsIgnoreCase(DO_SEARCH_OPERATION)) {
                // Rows are counted and the counted query block is saved to the context before the
                // query runs, so the stored block is already updated if executeQuery throws.
                queryBlock = getXFilesServiceProvider().countRows(queryBlock);
                servletContext.setContextItem(queryBlock.getDOM().getDocumentElement());
                XMLType queryResult = getXFilesServiceProvider().executeQuery(queryBlock);
                // On this path the response gets the query block followed by the query result; the
                // node map is not included.
                doc.getDocumentElement().appendChild(doc.importNode(queryBlock.getDOM().getDocumentElement(),true));
                doc.getDocumentElement().appendChild(doc.importNode(queryResult.getDOM().getDocumentElement(),true));
                queryResult.close();
            }
            else {
                if (currentOperation.equalsIgnoreCase(NEW_SEARCH_OPERATION)) {
                    // Creating a new query block
                    nodeMap = getXFilesServiceProvider().getXMLIndexRootNodeMap(pathTable,pathTableOwner);
                    XMLType namespaces = getXFilesServiceProvider().getXMLIndexNamespaces(pathTable,pathTableOwner);
                    // The namespaces document is only needed to build the query block, so it is
                    // closed right after.
                    queryBlock = getXFilesServiceProvider().createQueryBlock(nodeMap,namespaces,targetTable,targetTableOwner,targetColumn);
                    namespaces.close();
                }
                else  if (currentOperation.equalsIgnoreCase(ADD_ELEMENT_OPERATION)) {
                    // The node map is expanded using targetValue before the element is added, so
                    // addElement receives the expanded map.
                    nodeMap = getXFilesServiceProvider().expandXMLIndexNodeMap(nodeMap,targetValue,pathTable,pathTableOwner);       
                    queryBlock = getXFilesServiceProvider().addElement(queryBlock,nodeMap,targetPath,targetValue);
                }
                else  if (currentOperation.equalsIgnoreCase(ADD_ATTRIBUTE_OPERATION)) {
                    queryBlock = getXFilesServiceProvider().addAttribute(queryBlock,nodeMap,targetPath,targetValue);
                }
                else  if (currentOperation.equalsIgnoreCase(UPDATE_PREDICATE_OPERATION)) {
                    queryBlock = getXFilesServiceProvider().updatePredicate(queryBlock,targetPath,targetValue);
                }
                // Runs for every operation other than a search, including an unrecognized one,
                // which leaves both documents unchanged apart from this recount.
                queryBlock = getXFilesServiceProvider().countRows(queryBlock);
                doc.getDocumentElement().appendChild(doc.importNode(queryBlock.getDOM().getDocumentElement(),true));
                doc.getDocumentElement().appendChild(doc.importNode(nodeMap.getDOM().getDocumentElement(),true));
           }
           // Writing both documents back to the context lets the next request continue this
           // search. This happens before close is called on the XMLType objects whose DOM elements
           // are read here.
           response.addCookie(xfilesCookie);
           servletContext.setContextItem(queryBlock.getDOM().getDocumentElement());
           servletContext.setContextItem(nodeMap.getDOM().getDocumentElement());
           nodeMap.close();
           queryBlock.close();
           if (DEBUG) {
               System.out.println("XMLIndexSearch.getXMLType() : Response Document = ");
               responseDocument.writeToOutputStream(System.out);
               System.out.flush();
           }
           return responseDocument;
        }
        catch (SQLException sqle) {
            // SQL and naming failures are rethrown as ServletException to fit the method
            // signature.
            throw new ServletException(sqle);
        }
        catch (NamingException ne) {
            throw new ServletException(ne);
        }
    }
    
    protected void processTarget(HttpServletRequest request, 
                                 HttpServletResponse response) throws ServletException 
    {
        // The target type is set before delegating, so the base processing runs with an XMLType
        // target.
        target = TARGET_IS_XMLTYPE;
        super.processTarget(request,response);
    }
    
    protected void setParameters() 
    {
    }
    
    protected void getParameters(HttpServletRequest request, HttpServletResponse response) 
    throws IOException, SAXException, NamingException
    {
        // Base parameters are read first; the two path table values are then read from the request
        // by name.
        super.getParameters(request,response);
        pathTable = readParameter(request,PATH_TABLE_PARAMETER);
        pathTableOwner = readParameter(request,PATH_TABLE_OWNER_PARAMETER);      
    }

    protected void appendParameters(Document doc, HttpServletRequest request) throws IOException,
                                                                                     NamingException,
                                                                                     SQLException
    {
        super.appendParameters(doc,request);

        // Each value is added under xfilesParameters as an element in the xfiles namespace with
        // prefix xfiles. For example, the pathTable request value becomes the text of an
        // xfiles:pathTable element.
        Element pathTable = doc.createElementNS("http://xmlns.oracle.com/xfiles",PATH_TABLE_PARAMETER);
        pathTable.setPrefix("xfiles");
        xfilesParameters.appendChild(pathTable);
        Text text = doc.createTextNode(this.pathTable);
        pathTable.appendChild(text);

        Element pathTableOwner = doc.createElementNS("http://xmlns.oracle.com/xfiles",PATH_TABLE_OWNER_PARAMETER);
        pathTableOwner.setPrefix("xfiles");
        xfilesParameters.appendChild(pathTableOwner);
        text = doc.createTextNode(this.pathTableOwner);
        pathTableOwner.appendChild(text);
    }
}
