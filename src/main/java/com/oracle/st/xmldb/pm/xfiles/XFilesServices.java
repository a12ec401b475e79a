/*
 * Routes XFiles data access through one GenericSQLServices provider, its only state: most methods
 * fetch a callable or prepared statement from it by an SQLCache key, bind arguments, execute, and
 * return the XMLType that comes back, while the rest build or serialize XMLType values on the
 * provider's connection. Node maps come from a root call and grow by passing the returned map into
 * an expand call. createQueryBlock joins a node map and a namespaces document into a query block;
 * addElement, addAttribute and updatePredicate each take and return a block, and countRows or
 * executeQuery take one. getSessionID yields the text that the servlet context methods turn back
 * into a number.
 */
package com.oracle.st.xmldb.pm.xfiles;

import com.oracle.st.xmldb.pm.jndi.sql.GenericSQLServices;
import com.oracle.st.xmldb.pm.jndi.sql.SQLCache;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

import javax.naming.NamingException;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.CLOB;
import oracle.sql.NUMBER;
import oracle.sql.RAW;
import oracle.xdb.XMLType;
import oracle.xdb.dom.XDBDocument;
import oracle.xml.parser.v2.XMLDocument;

/*==============================================================================
** Class XFilesServices
** 
** Description:
** All data access for XFiles will be routed through this class.
**
==============================================================================*/
public class XFilesServices {

  // Debug flag
  public static final boolean DEBUG = true;
  
  // Generic SQL Service Provider
  GenericSQLServices sql;
  
  /*----------------------------------------------------------------------------
  ** XFilesServices()
  **---------------------------------------------------------------------------*/
  public XFilesServices( GenericSQLServices sql ) throws java.sql.SQLException {
    // Only stores the provider; no database work happens here, so a null provider is not noticed
    // until the first method call dereferences it through getSQLServiceProvider.
    this.sql = sql;
  }

   /*------------------------------------------------------------------------
   ** getSQLServiceProvider
   **-----------------------------------------------------------------------*/
   private GenericSQLServices getSQLServiceProvider(){
     // Every data-access method reaches the provider through this accessor rather than the field,
     // so changing how the provider is obtained needs only this one change.
     return sql;
   }
   /*---------------------------------------------------------------------------
   ** getResponseDocument
   **--------------------------------------------------------------------------*/
   public XMLType getResponseDocument() throws NamingException{
     try {
       // The literal is a single empty element with its namespace declared on it, so the XMLType
       // created on the provider's connection is a well-formed document whose root is
       // xfiles:Response.
       String responseNode = "<xfiles:Response xmlns:xfiles=\"http://xmlns.oracle.com/xfiles\"/>";
       return XMLType.createXML( getSQLServiceProvider().getDatabaseConnection(), responseNode );
     } catch (SQLException sqle ){
       // Here, as in the other methods that catch it, the SQLException is rethrown as a
       // NamingException carrying the original as its root cause, so callers catch one checked
       // type and must call getRootCause to see the database error.
       NamingException ne = new NamingException( SQLCache.UNEXPECTED_SQL_EXCEPTION );
       ne.setRootCause( sqle );
       throw ne;
     }
   }
   
   /*---------------------------------------------------------------------------
   ** getXMLIndexRootNodeMap
   **--------------------------------------------------------------------------*/
   public XMLType getXMLIndexRootNodeMap( String pathTableName,
                                          String pathTableOwner ) 
   throws NamingException {

     try {
       OracleCallableStatement statement = 
            getSQLServiceProvider().getCallableStatement(SQLCache.XMLIDX_ROOT_NODEMAP);
       // Position 1 is registered as the OPAQUE type SYS.XMLTYPE so that getObject(1) comes back
       // as an XMLType; the inputs therefore start at position 2, and the statement text behind
       // the key must put its result placeholder first.
       statement.registerOutParameter( 1, oracle.jdbc.OracleTypes.OPAQUE, "SYS.XMLTYPE" );
       statement.setString( 2, pathTableName );
       statement.setString( 3, pathTableOwner );
       statement.execute();
       // An SQL NULL result comes back from getObject as null and passes through the cast, so
       // callers receive null rather than an exception.
       return (XMLType) statement.getObject( 1 );
     } catch (SQLException sqle ){
       NamingException ne = new NamingException( SQLCache.UNEXPECTED_SQL_EXCEPTION );
       ne.setRootCause( sqle );
       throw ne;
     }
   }
    
   /*---------------------------------------------------------------------------
   ** getXMLIndexNamespaces
   **--------------------------------------------------------------------------*/
   public XMLType getXMLIndexNamespaces( String pathTableName,
                                         String pathTableOwner ) 
   throws NamingException {
     
     try {
       OracleCallableStatement statement = 
            getSQLServiceProvider().getCallableStatement(SQLCache.XMLIDX_GET_NAMESPACES);
       // Same binding layout as getXMLIndexRootNodeMap, result at 1 and the path table name and
       // owner at 2 and 3; only the statement key differs.
       statement.registerOutParameter( 1, oracle.jdbc.OracleTypes.OPAQUE, "SYS.XMLTYPE" );
       statement.setString( 2, pathTableName );
       statement.setString( 3, pathTableOwner );
       statement.execute();
       return (XMLType) statement.getObject( 1 );
     } catch (SQLException sqle ){
       NamingException ne = new NamingException( SQLCache.UNEXPECTED_SQL_EXCEPTION );
       ne.setRootCause( sqle );
       throw ne;
     }
   }
  
   /*---------------------------------------------------------------------------
   ** expandXMLIndexNodeMap
   **--------------------------------------------------------------------------*/
   public XMLType expandXMLIndexNodeMap( XMLType nodeMap,
                                         String nodeID,
                                         String pathTableName,
                                         String pathTableOwner ) 
   throws NamingException {
     
     // DEBUG is a compile-time true, so this trace and the tree dumps below run on every call.
     if ( DEBUG ) { System.out.println("XFilesServices.expandNodeMap() : NodeID = "+nodeID); }
     
     try {
       if ( DEBUG ) { System.out.println("XFilesServices.expandNodeMap() : InputTree = "); }
       // Dumping the input before the call means a null nodeMap throws NullPointerException here,
       // before any statement is fetched, and it escapes unwrapped because only SQLException is
       // caught.
       if ( DEBUG ) { nodeMap.writeToOutputStream( System.out ); }
       OracleCallableStatement statement = 
            getSQLServiceProvider().getCallableStatement(SQLCache.XMLIDX_EXPAND_NODEMAP);
       statement.registerOutParameter( 1, oracle.jdbc.OracleTypes.OPAQUE, "SYS.XMLTYPE" );
       statement.setObject( 2, nodeMap );
       // The node identifier arrives as text and is converted to a RAW before binding, so a value
       // the conversion rejects fails before the statement runs.
       statement.setRAW( 3, RAW.newRAW( nodeID ) );
       statement.setString( 4, pathTableName );
       statement.setString( 5, pathTableOwner );
       statement.execute();
       // Reassigning the parameter lets the debug dump print the expanded tree; the XMLType the
       // caller passed in is not touched in Java, and the caller must use the returned one to see
       // the expansion.
       nodeMap = (XMLType) statement.getObject( 1 );
       if ( DEBUG ) { System.out.println("XFilesServices.expandNodeMap() : ExpandedTree = "); }
       if ( DEBUG ) { nodeMap.writeToOutputStream( System.out ); }
       return nodeMap; 
     } catch (SQLException sqle ){
       NamingException ne = new NamingException( SQLCache.UNEXPECTED_SQL_EXCEPTION );
       ne.setRootCause( sqle );
       throw ne;
     }
   } 
  
   /*---------------------------------------------------------------------------
   ** getXMLSchemaRootNodeMap
   **--------------------------------------------------------------------------*/
  public XMLType getXMLSchemaRootNodeMap( String schemaURL,
                                          String schemaOwner ) 
  throws NamingException {
    
    try {
      // Logs the schema URL and owner before the lookup so a failing lookup can be matched to its
      // arguments in the console output.
      if ( DEBUG ){System.out.println("XFilesServices.getXMLSchemaRootNodeMap() : URL = "+schemaURL+
                                      " Owner = "+schemaOwner);}
      OracleCallableStatement statement = 
           getSQLServiceProvider().getCallableStatement(SQLCache.XMLSCH_ROOT_NODEMAP);
      statement.registerOutParameter( 1, oracle.jdbc.OracleTypes.OPAQUE, "SYS.XMLTYPE" );
      statement.setString( 2, schemaURL );
      statement.setString( 3, schemaOwner );
      statement.execute();
      XMLType xml = (XMLType) statement.getObject( 1 );
      if (DEBUG) {System.out.println("XFilesServices.getXMLSchemaRootNodeMap() : Root Node Map = ");}
      if (DEBUG) {xml.writeToOutputStream(System.out);}
      // The flush pushes the dumped map out of System.out before returning.
      if ( DEBUG ) {System.out.flush();}
      return xml;
    } catch (SQLException sqle) {
      NamingException ne = new NamingException( SQLCache.UNEXPECTED_SQL_EXCEPTION );
      ne.setRootCause( sqle );
      throw ne;
    }
  }
  
   /*---------------------------------------------------------------------------
   ** getXMLSchemaNamespaces
   **--------------------------------------------------------------------------*/
   public XMLType getXMLSchemaNamespaces( String schemaURL,
                                          String schemaOwner ) 
   throws NamingException {
     
     try {
       OracleCallableStatement statement = 
            getSQLServiceProvider().getCallableStatement(SQLCache.XMLSCH_GET_NAMESPACES);
       // Same layout as getXMLSchemaRootNodeMap: XMLType result at 1, schema URL at 2, schema
       // owner at 3.
       statement.registerOutParameter( 1, oracle.jdbc.OracleTypes.OPAQUE, "SYS.XMLTYPE" );
       statement.setString( 2, schemaURL );
       statement.setString( 3, schemaOwner );
       statement.execute();
       return (XMLType) statement.getObject( 1 );
     } catch (SQLException sqle ){
       NamingException ne = new NamingException( SQLCache.UNEXPECTED_SQL_EXCEPTION );
       ne.setRootCause( sqle );
       throw ne;
     }
   }
  
  /*---------------------------------------------------------------------------
  ** expandXMLSchemaNodeMap
  **--------------------------------------------------------------------------*/
  public XMLType expandXMLSchemaNodeMap( XMLType nodeMap,
                                         String schemaURL,
                                         String schemaOwner,
                                         String propNumber ) 
  throws NamingException {

    // The trace label reads expandNodeMap, the same as in expandXMLIndexNodeMap, so console output
    // from the two methods is told apart only by propNumber versus NodeID.
    if ( DEBUG ) { System.out.println("XFilesServices.expandNodeMap() : propNumber = "+propNumber); }
    
    try {
      if ( DEBUG ) { System.out.println("XFilesServices.expandNodeMap() : InputTree = "); }
      if ( DEBUG ) { nodeMap.writeToOutputStream( System.out ); }
      OracleCallableStatement statement = 
           getSQLServiceProvider().getCallableStatement(SQLCache.XMLSCH_EXPAND_NODEMAP);
      statement.registerOutParameter( 1, oracle.jdbc.OracleTypes.OPAQUE, "SYS.XMLTYPE" );
      statement.setObject( 2, nodeMap );
      // The URL and owner are bound with setObject instead of setString, leaving the driver to
      // pick the SQL type from the Java String.
      statement.setObject( 3, schemaURL );
      statement.setObject( 4, schemaOwner );
      // The property number arrives as text and is converted to an Oracle NUMBER here, so text
      // that is not a number fails at this conversion, before the statement runs.
      statement.setNUMBER( 5, new NUMBER(propNumber) );
      statement.execute();
      nodeMap = (XMLType) statement.getObject( 1 );
      if ( DEBUG ) { System.out.println("XFilesServices.expandNodeMap() : ExpandedTree = "); }
      if ( DEBUG ) { nodeMap.writeToOutputStream( System.out ); }
      return nodeMap; 
    } catch (SQLException sqle ){
      NamingException ne = new NamingException( SQLCache.UNEXPECTED_SQL_EXCEPTION );
      ne.setRootCause( sqle );
      throw ne;
    }
  } 
    
  /*---------------------------------------------------------------------------
  ** createQueryBlock
  **--------------------------------------------------------------------------*/
  public XMLType createQueryBlock( XMLType nodeMap,
                                   XMLType namespaces,
                                   String tableName,
                                   String tableOwner,
                                   String columnName ) 
  throws NamingException {
    
    try {
      OracleCallableStatement statement = 
           getSQLServiceProvider().getCallableStatement(SQLCache.XDBQBE_CREATE_QUERY);
      // Five inputs follow the result: the node map, the namespaces document, then the table name,
      // owner and column name, all bound with setObject.
      statement.registerOutParameter( 1, oracle.jdbc.OracleTypes.OPAQUE, "SYS.XMLTYPE" );
      statement.setObject( 2, nodeMap );
      statement.setObject( 3, namespaces );
      statement.setObject( 4, tableName );
      statement.setObject( 5, tableOwner );
      statement.setObject( 6, columnName );
      statement.execute();
      return (XMLType) statement.getObject( 1 );
    } catch (SQLException sqle) {
      NamingException ne = new NamingException( SQLCache.UNEXPECTED_SQL_EXCEPTION );
      ne.setRootCause( sqle );
      throw ne;
    }
  }

  /*---------------------------------------------------------------------------
  ** countRows
  **--------------------------------------------------------------------------*/
  public XMLType countRows( XMLType queryBlock )
  throws NamingException {
    
    try {
      OracleCallableStatement statement = 
           getSQLServiceProvider().getCallableStatement(SQLCache.XDBQBE_COUNT_ROWS);
      statement.registerOutParameter( 1, oracle.jdbc.OracleTypes.OPAQUE, "SYS.XMLTYPE" );
      statement.setObject( 2, queryBlock );
      statement.execute();
      // The result is an XMLType document, not a number; any count comes back inside that
      // document, a new block that callers must keep.
      return (XMLType) statement.getObject( 1 );
    } catch (SQLException sqle) {
      NamingException ne = new NamingException( SQLCache.UNEXPECTED_SQL_EXCEPTION );
      ne.setRootCause( sqle );
      throw ne;
    }
  }
  
  /*---------------------------------------------------------------------------
  ** executeQuery
  **--------------------------------------------------------------------------*/
  public XMLType executeQuery( XMLType queryBlock )
  throws NamingException {
    
    try {
      OracleCallableStatement statement = 
           getSQLServiceProvider().getCallableStatement(SQLCache.XDBQBE_EXEC_QUERY);
      statement.registerOutParameter( 1, oracle.jdbc.OracleTypes.OPAQUE, "SYS.XMLTYPE" );
      // Binds exactly as countRows does and differs only in the statement key, so both accept the
      // same query block.
      statement.setObject( 2, queryBlock );
      statement.execute();
      return (XMLType) statement.getObject( 1 );
    } catch (SQLException sqle) {
      NamingException ne = new NamingException( SQLCache.UNEXPECTED_SQL_EXCEPTION );
      ne.setRootCause( sqle );
      throw ne;
    }
  }
  
  /*---------------------------------------------------------------------------
  ** simpleRepositorySearch
  **--------------------------------------------------------------------------*/
  public XMLType simpleRepositorySearch( String targetFolder,
                                         boolean includeSubFolders,
                                         String searchCriteria
                                       ) throws NamingException {

    try {
      // Starts as null so that a search returning no rows yields null instead of failing.
      XMLType queryResult = null;
      OraclePreparedStatement statement;
      // The flag only picks which of the two prepared searches runs; both are bound identically
      // below, folder at 1 and criteria at 2, so both statement texts must take their parameters
      // in that order.
      if ( includeSubFolders ) {
        statement = getSQLServiceProvider().getPreparedStatement(SQLCache.FOLDER_TREE_SEARCH);
      } else {
        statement = getSQLServiceProvider().getPreparedStatement(SQLCache.CURRENT_FOLDER_SEARCH);
      }
      statement.setString( 1, targetFolder );
      statement.setString( 2, searchCriteria );
      OracleResultSet resultSet = 
                    (OracleResultSet) statement.executeQuery();
      try {
        // Each row overwrites queryResult, so only the last row's XMLType is returned: with three
        // rows the first two are read and dropped, and with none the null from above is returned.
        while ( resultSet.next() ) {
          queryResult = (XMLType) resultSet.getObject( 1 );
        }
      } finally {
        // Closing in finally releases the result set even when getObject fails mid-loop; the
        // statement itself is not closed here.
        resultSet.close();
      }
      return queryResult;
    } catch (SQLException sqle) {
      NamingException ne = new NamingException( SQLCache.UNEXPECTED_SQL_EXCEPTION );
      ne.setRootCause( sqle );
      throw ne;
    }

  }
  
  /*---------------------------------------------------------------------------
  ** addElement 
  **--------------------------------------------------------------------------*/
  public XMLType addElement( XMLType queryBlock,
                             XMLType nodeMap,
                             String targetPath,
                             String childID )
  throws NamingException {
    
    try {
      OracleCallableStatement statement = 
           getSQLServiceProvider().getCallableStatement(SQLCache.XDBQBE_ADD_ELEMENT);
      statement.registerOutParameter( 1, oracle.jdbc.OracleTypes.OPAQUE, "SYS.XMLTYPE" );
      // addElement and addAttribute bind the same five positions in the same order, the query
      // block, the node map, the target path and the child identifier, and differ only in the
      // statement key.
      statement.setObject( 2, queryBlock );
      statement.setObject( 3, nodeMap );
      statement.setString( 4, targetPath );
      statement.setString( 5, childID );
      statement.execute();
      return (XMLType) statement.getObject( 1 );
    } catch (SQLException sqle) {
      NamingException ne = new NamingException( SQLCache.UNEXPECTED_SQL_EXCEPTION );
      ne.setRootCause( sqle );
      throw ne;
    }
  }
  
  /*---------------------------------------------------------------------------
  ** updatePredicate
  **--------------------------------------------------------------------------*/
  public XMLType updatePredicate( XMLType queryBlock,
                                  String targetPath,
                                  String newValue )
  throws NamingException {
           
    try {
      OracleCallableStatement statement = 
           getSQLServiceProvider().getCallableStatement(SQLCache.XDBQBE_UPDATE_PREDICATE);
      statement.registerOutParameter( 1, oracle.jdbc.OracleTypes.OPAQUE, "SYS.XMLTYPE" );
      // Unlike the add methods, no node map is bound: only the query block, the path to change and
      // the new value as text.
      statement.setObject( 2, queryBlock );
      statement.setString( 3, targetPath );
      statement.setString( 4, newValue );
      statement.execute();
      return (XMLType) statement.getObject( 1 );
    } catch (SQLException sqle) {
      NamingException ne = new NamingException( SQLCache.UNEXPECTED_SQL_EXCEPTION );
      ne.setRootCause( sqle );
      throw ne;
    }
  }          
  
  /*---------------------------------------------------------------------------
  ** addAttribute
  **--------------------------------------------------------------------------*/
  public XMLType addAttribute( XMLType queryBlock,
                               XMLType nodeMap,
                               String targetPath,
                               String childID )
  throws NamingException {
            
    try {
      OracleCallableStatement statement = 
           getSQLServiceProvider().getCallableStatement(SQLCache.XDBQBE_ADD_ATTRIBUTE);
      statement.registerOutParameter( 1, oracle.jdbc.OracleTypes.OPAQUE, "SYS.XMLTYPE" );
      statement.setObject( 2, queryBlock );
      statement.setObject( 3, nodeMap );
      statement.setString( 4, targetPath );
      statement.setString( 5, childID );
      statement.execute();
      return (XMLType) statement.getObject( 1 );
    } catch (SQLException sqle) {
      NamingException ne = new NamingException( SQLCache.UNEXPECTED_SQL_EXCEPTION );
      ne.setRootCause( sqle );
      throw ne;
    }
  }
  
  /*---------------------------------------------------------------------------
  ** deReference
  **--------------------------------------------------------------------------*/
  public XMLType deReference( String xmlref ) 
  throws NamingException {
    
    try {
      OracleCallableStatement statement = 
           getSQLServiceProvider().getCallableStatement(SQLCache.DEREF_REF_XMLTYPE);
      // Here the order is reversed: the reference text is input 1 and the XMLType result is output
      // 2, so the statement text behind DEREF_REF_XMLTYPE must put its input placeholder first.
      statement.setString( 1, xmlref );
      statement.registerOutParameter( 2, oracle.jdbc.OracleTypes.OPAQUE, "SYS.XMLTYPE" );
      statement.execute();
      return (XMLType) statement.getObject( 2 );
    } catch (SQLException sqle) {
      NamingException ne = new NamingException( SQLCache.UNEXPECTED_SQL_EXCEPTION );
      ne.setRootCause( sqle );
      throw ne;
    }
  }
   
  /*----------------------------------------------------------------------------
  ** getSessionID
  **---------------------------------------------------------------------------*/
  public String getSessionID() throws NamingException{
    try {
      OracleCallableStatement statement = 
           getSQLServiceProvider().getCallableStatement(SQLCache.XFILES_GET_SESSION_ID);      
      // The session identifier comes back as an Oracle NUMBER and leaves as its string value;
      // getServletContext and setServletContext convert that text back into a NUMBER before
      // binding.
      statement.registerOutParameter( 1, oracle.jdbc.OracleTypes.NUMBER );
      statement.execute();
      String sessionID = statement.getNUMBER( 1 ).stringValue();
      if (DEBUG) 
        { System.out.println("XFilesServices.getSessionID() : Session ID = "+sessionID); }
      return sessionID; 
    } catch (SQLException sqle) {
      NamingException ne = new NamingException( SQLCache.UNEXPECTED_SQL_EXCEPTION );
      ne.setRootCause( sqle );
      throw ne;
    }
  }
  
  /*----------------------------------------------------------------------------
  ** getServletContext
  **---------------------------------------------------------------------------*/
  public XMLType getServletContext( String sessionID ) throws NamingException {
    
    try {
      OracleCallableStatement statement = 
           getSQLServiceProvider().getCallableStatement(SQLCache.XFILES_GET_SERVLET_CONTEXT);
      statement.registerOutParameter( 1, oracle.jdbc.OracleTypes.OPAQUE, "SYS.XMLTYPE" );
      statement.setNUMBER( 2, new NUMBER(sessionID) );
      statement.execute();
      // A null result, which XFilesServletContext reports through sessionStateTimeout as an
      // expired or bad session, comes back from getObject as null.
      return (XMLType) statement.getObject( 1 );
    } catch (SQLException sqle) {
      NamingException ne = new NamingException( SQLCache.UNEXPECTED_SQL_EXCEPTION );
      ne.setRootCause( sqle );
      throw ne;
    }
  }
  
  /*----------------------------------------------------------------------------
  ** setServletContext
  **---------------------------------------------------------------------------*/
  public void setServletContext( String sessionID, XMLType servletContext )
  throws NamingException {
   
    try {
      OracleCallableStatement statement = 
           getSQLServiceProvider().getCallableStatement(SQLCache.XFILES_SET_SERVLET_CONTEXT);
      // Input only: the session number at 1 and the whole context document at 2, with no output
      // parameter, so nothing is read back after execute.
      statement.setNUMBER( 1, new NUMBER(sessionID) );
      statement.setObject( 2, servletContext );
      statement.execute();
      return;
    } catch (SQLException sqle) {
      NamingException ne = new NamingException( SQLCache.UNEXPECTED_SQL_EXCEPTION );
      ne.setRootCause( sqle );
      throw ne;
    }
    
  }
   
  /*----------------------------------------------------------------------------
  ** writeLogRecord
  **---------------------------------------------------------------------------*/
  public void writeLogRecord( XMLDocument logRecord ) 
  throws NamingException{
    
    try {
      OracleCallableStatement statement =
           getSQLServiceProvider().getCallableStatement(SQLCache.XFILES_WRITE_LOG);
      // The log record travels as a temporary CLOB, not a string. The CLOB is closed when it is
      // still open after execute returns normally, and freed however execute ends.
      CLOB clob = CLOB.createTemporary(getSQLServiceProvider().getDatabaseConnection(),
                                       true,
                                       CLOB.DURATION_SESSION);
      try {
        // The record is printed into the CLOB, from its first position, and the writer closed
        // before the CLOB is bound, so the statement sees the complete text when it runs.
        java.io.Writer writer = clob.setCharacterStream(1);
        logRecord.print( writer );
        writer.close();
        statement.setCLOB(1,clob);
        statement.execute();
        if (clob.isOpen()) {
          clob.close();
        }
      } finally {
        clob.freeTemporary();
      }
    } catch (SQLException sqle) {
      NamingException ne = new NamingException(SQLCache.UNEXPECTED_SQL_EXCEPTION);
      ne.setRootCause( sqle );
      throw ne;
    } catch (java.io.IOException ioe ){
      // Writer failures get their own message text while SQL failures keep the shared message, and
      // the root cause type tells which step failed.
      NamingException ne = new NamingException("Unexpected IOException Encountered");
      ne.setRootCause(ioe);
      throw ne;
    }
  }
  
  /*----------------------------------------------------------------------------
  ** makeXMLType
  **---------------------------------------------------------------------------*/
  public XMLType makeXMLType( XMLDocument xmlDocument )
  throws NamingException {
    
    try {
      XMLType xml = null;
      // A null document yields a null XMLType without touching the database connection; the String
      // and Element overloads follow the same rule.
      if (xmlDocument != null) {
        xml = XMLType.createXML( getSQLServiceProvider().getDatabaseConnection(), xmlDocument);
      }
      return xml;
    } catch (SQLException sqle) {
      NamingException ne = new NamingException(SQLCache.UNEXPECTED_SQL_EXCEPTION);
      ne.setRootCause(sqle);
      throw ne;
    }
    
  }
  
  /*----------------------------------------------------------------------------
  ** makeXMLType
  **---------------------------------------------------------------------------*/
  public XMLType makeXMLType( String xmlText )
  throws NamingException {

    try {
      XMLType xml = null;
      if (xmlText != null) {
        xml = XMLType.createXML( getSQLServiceProvider().getDatabaseConnection(), xmlText);
      }
      return xml;
    } catch (SQLException sqle) {
      NamingException ne = new NamingException(SQLCache.UNEXPECTED_SQL_EXCEPTION);
      ne.setRootCause(sqle);
      throw ne;
    }
    
  }

  /*----------------------------------------------------------------------------
  ** makeXMLType
  **---------------------------------------------------------------------------*/
  public XMLType makeXMLType( org.w3c.dom.Element element )
  throws NamingException {
 
    if ( DEBUG ){
      System.out.println("XFilesServices.makeXMLType() : Entered Method.");
    }
    
    try {
      XMLType xml = null;
      if (element != null) {
        // The element may belong to any DOM document, and a DOM node cannot be appended to a
        // document that does not own it, so a deep copy is imported into a new XDBDocument and
        // becomes its root before conversion.
        org.w3c.dom.Document doc = new XDBDocument();
        doc.appendChild( doc.importNode( element, true ) );
        xml = XMLType.createXML( getSQLServiceProvider().getDatabaseConnection(), doc );
        if ( DEBUG ){ System.out.println("XFilesServices.makeXMLType() : Successfully converted from Element to XMLType."); }
      }
      return xml;
    } catch (SQLException sqle) {
      // Unlike most methods here, the NamingException has no message, so only the root cause
      // describes the failure.
      NamingException ne = new NamingException();
      ne.setRootCause( sqle );
      throw ne;
    }
  }
  
  /* ---------------------------------------------------------------------------
  ** serializeXMLType
  ** -------------------------------------------------------------------------*/
  public byte[] serializeXMLType( XMLType xml )
  throws NamingException{
    
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      // Content is copied in 32768-byte chunks; a 70000-byte document takes reads of 32768, 32768
      // and 4464 bytes before read returns -1.
      byte[] buffer = new byte[32768];
      // Switch the print mode while the input stream is obtained, then reset it
      getSQLServiceProvider().setPrintMode(2);
      // A null xml throws NullPointerException inside the try below, and the finally still sets
      // print mode 0 before it escapes.
      InputStream is;
      try {
        is = xml.getInputStream();
      } finally {
        // Resetting in finally puts the provider back in mode 0 even when getInputStream fails,
        // since the same provider serves every later call.
        getSQLServiceProvider().setPrintMode(0);
      }
      int read = 0;
      try {
        // Only the count actually read is written, so a short final read does not copy stale bytes
        // left in the buffer from the previous chunk.
        while( -1 != ( read = is.read( buffer ) ) ) {
          bos.write( buffer, 0, read );
        }
      } finally {
        // Closing in finally releases the XMLType stream even if a read fails partway.
        is.close();
      }
      // Flushing a ByteArrayOutputStream has no effect; toByteArray returns a copy of every byte
      // written.
      bos.flush();
      return bos.toByteArray();
    } catch (java.io.IOException ioe) {
      // Both IOException and SQLException become message-less NamingExceptions here, told apart
      // only by their root cause.
      NamingException ne = new NamingException();
      ne.setRootCause( ioe );
      throw ne;
    } catch (SQLException sqle ) {
      NamingException ne = new NamingException();
      ne.setRootCause( sqle );
      throw ne;
    }
    
  }

  /* ---------------------------------------------------------------------------
  ** writeContentAsHTML
  ** -------------------------------------------------------------------------*/
  public void writeContentAsHTML( String name,
                                  OutputStream os )
  throws SQLException, java.io.IOException, NamingException {

    // Unlike the rest of the class, SQL and I/O failures here are not wrapped; they propagate to
    // the caller as declared.
    CLOB html = getHTMLContent( name );
    java.io.Reader reader = html.getCharacterStream();
    // OutputStreamWriter without a charset encodes with the platform default, so the bytes written
    // to os depend on the JVM's default encoding.
    java.io.Writer writer = new java.io.OutputStreamWriter( os );
    char[] buffer = new char[32768];
    int read = 0;
    try {
      // Characters are copied in chunks of up to 32768 until read returns -1, writing only the
      // count each read returned.
      while ( -1 != ( read = reader.read( buffer) ) ){
        writer.write( buffer, 0, read );
      }
      // The writer is flushed but not closed, so its buffered characters reach os while the
      // caller's stream stays open for further output.
      writer.flush();
    } finally {
      // Runs even when copying fails: the reader is closed first, then the CLOB only if it reports
      // itself open.
      reader.close();
      if (html.isOpen()) {
        html.close();
      }
    }
  }
  
  /* ---------------------------------------------------------------------------
  ** getHTMLContent
  ** -------------------------------------------------------------------------*/
  private CLOB getHTMLContent( String name )
  throws SQLException {

    OracleCallableStatement statement =
          getSQLServiceProvider().getCallableStatement(SQLCache.RENDER_HTML);
    // The input at 2 is bound before output 1 is registered; JDBC identifies parameters by index,
    // so the order of these two calls does not matter.
    statement.setString(2, name);
    statement.registerOutParameter(1, oracle.jdbc.OracleTypes.CLOB);
    statement.execute();
    // Returns the CLOB without reading it; writeContentAsHTML reads its character stream and
    // closes it.
    return statement.getCLOB(1);
  }

}
