/*
 * Holds only constants: statement texts, one message and two error codes. Each text is also its
 * own key in GenericSQLServices, so two constants with equal text would share one prepared
 * statement. Select and update texts go through getPreparedStatement. The begin ... end blocks go
 * through getCallableStatement, and those assigning :1 return their result through bind 1, the
 * position executeCallableStatement registers as its out parameter.
 */
package com.oracle.st.xmldb.pm.jndi.sql;

/**
 * The statements that the JNDI provider and the XFiles servlets run, one constant per key. The
 * value of each key is the statement text itself, so GenericSQLServices prepares it under that
 * text. Values always go in as bind variables.
 */
public class SQLCache
{
  /**
   * Message of the NamingException that XFilesDataSource.getResourceContent raises around an
   * SQLException, which it keeps as the root cause.
   */
  public static final String UNEXPECTED_SQL_EXCEPTION = "Unexpected SQL Exception";

  /**
   * Error codes the database raises for a write without permission and for a resource locked by
   * another user.
   */
  public static final int NO_PERMISSIONS = 31050;
  public static final int RESOURCE_LOCKED = 31101;

  /**
   * Resource rows: 1 path, 2 resid, 3 res, 4 content size, 5 container (TRUE/FALSE), 6 checked
   * out (1/0).
   */
  private static final String RESOURCE_COLUMNS =
    " resid, res, xdb_utilities.getContentSize(res), " +
    " extractValue(res,'/Resource/@Container'), xdb_utilities.isCheckedOut(res) from resource_view ";

  /**
   * Column 1 is the :1 bind echoed back rather than any_path, so the row reports the path as the
   * caller passed it; :2 is the path actually matched.
   */
  public static final String LOOKUP_INITIAL_CONTEXT = "select :1," + RESOURCE_COLUMNS + " where equals_path(res,:2) = 1";
  public static final String LOOKUP = "select any_path," + RESOURCE_COLUMNS + " where equals_path(res,:1) = 1";
  /**
   * :1 takes the resid as a hexadecimal string, turned back into raw by hexToRaw for the
   * comparison.
   */
  public static final String LOOKUP_BY_RESID = "select any_path," + RESOURCE_COLUMNS + " where resid = hexToRaw(:1)";
  /**
   * Binds: :1 the path read through xdburitype, :2 the path matched, :3 the path tested by
   * isReadable. A folder matches no row because of the Container test, so only a file yields
   * content, content type and modification date.
   */
  public static final String LOOKUP_CONTENT =
    "select xdburitype(:1).getBlob(), " +
    "       extractValue(res,'/Resource/ContentType'), extractValue(res,'/Resource/ModificationDate') " +
    "  from resource_view " +
    " where equals_path(res,:2) = 1 and existsNode(res,'/Resource[@Container=\"false\"]') = 1 " +
    "   and xdb_utilities.isReadable(:3) = 1";
  public static final String LOOKUP_PROPERTIES =
    "select resid, xdb_utilities.isCheckedOut(res) from resource_view " +
    " where equals_path(res,:1) = 1 and xdb_utilities.isReadable(:2) = 1";

  /**
   * under_path with depth 1 keeps only the direct children of :1; LIST_BINDINGS below is the same
   * query with its rows sorted by path.
   */
  public static final String LIST = "select path from path_view where under_path(res,1,:1) = 1";
  public static final String LIST_BINDINGS = "select path from path_view where under_path(res,1,:1) = 1 order by path";
  public static final String GET_AVAILABLE_ACLS =
    "select any_path from resource_view where under_path(res,'/sys/acls') = 1 " +
    "   and existsNode(res,'/Resource[@Container=\"false\"]') = 1";
  /**
   * Has no bind: it scans every folder of the repository and keeps those that isWriteable accepts.
   */
  public static final String GET_WRITEABLE_FOLDERS =
    "select any_path from resource_view where existsNode(res,'/Resource[@Container=\"true\"]') = 1 " +
    "   and xdb_utilities.isWriteable(any_path) = 1";
  /**
   * One row per raw value the table function yields, each made into a '/sys/oid/' path from its
   * hex form.
   */
  public static final String GET_VERSION_HISTORY =
    "select '/sys/oid/' || rawToHex(column_value) from table(xdb_utilities.getVersionsByPath(:1))";

  public static final String BIND = "begin :1 := xdb_utilities.createResource(:2,:3); end;";
  public static final String REBIND = "begin xdb_utilities.rebindResource(:1,:2); end;";
  public static final String UNBIND = "begin dbms_xdb.deleteResource(:1); end;";
  public static final String UNBIND_RECURSIVE = "begin dbms_xdb.deleteResource(:1,dbms_xdb.DELETE_RECURSIVE); end;";
  public static final String RENAME = "begin dbms_xdb.renameResource(:1,:2,:3); end;";
  public static final String CREATE_SUBCONTEXT = "begin :1 := xdb_utilities.createFolder(:2); end;";
  /**
   * Plain DML, so it goes through getPreparedStatement; :1 is XML text that xmltype parses on the
   * server, :2 the path of the resource it replaces.
   */
  public static final String UPDATE_RESOURCE = "update resource_view set res = xmltype(:1) where equals_path(res,:2) = 1";

  public static final String LOCK_RESOURCE = "begin :1 := xdb_utilities.lockResource(:2); end;";
  /**
   * The placeholder :2 appears in both calls, carrying the token from getLockToken into
   * unlockResource; the boolean result stays in the local res and is not returned.
   */
  public static final String UNLOCK_RESOURCE =
    "declare res boolean; begin dbms_xdb.getLockToken(:1,:2); res := dbms_xdb.unlockResource(:3,:2); end;";
  public static final String MAKE_VERSIONED = "begin :1 := dbms_xdb_version.makeVersioned(:2); end;";
  public static final String CHECKOUT_RESOURCE = "begin dbms_xdb_version.checkOut(:1); end;";
  public static final String CHECKIN_RESOURCE = "begin :1 := dbms_xdb_version.checkIn(:2); end;";

  public static final String CREATE_PUBLIC_FOLDER = "begin xdb_utilities.createPublicFolder(); end;";
  public static final String CREATE_FOLDER_TREE = "begin xdb_utilities.createDirectoryTree(:1); end;";
  public static final String SET_ACL = "begin dbms_xdb.setACL(:1,:2); end;";
  /**
   * Link and delete run in one block and one call, so if link raises an error the delete of :4 is
   * not reached.
   */
  public static final String MOVE_RESOURCE = "begin dbms_xdb.link(:1,:2,:3); dbms_xdb.deleteResource(:4); end;";
  public static final String PUBLISH_RESOURCE = "begin dbms_xdb.link(:1,:2,:3); xdb_utilities.makeReadableByAll(:4); end;";
  public static final String LINK_RESOURCE = "begin dbms_xdb.link(:1,:2,:3); end;";
  public static final String GET_FOLDER_PERMISSIONS = "begin :1 := xdb_utilities.isWriteable(:2); end;";
  public static final String SET_PRINT_MODE = "begin dbms_xdbutil_int.setPrintMode(:1); end;";

  public static final String XMLIDX_ROOT_NODEMAP = "begin :1 := xdbqbe.getXMLIndexRootNodeMap(:2,:3); end;";
  public static final String XMLIDX_GET_NAMESPACES = "begin :1 := xdbqbe.getXMLIndexNamespaces(:2,:3); end;";
  public static final String XMLIDX_EXPAND_NODEMAP = "begin :1 := xdbqbe.expandXMLIndexNodeMap(:2,:3,:4,:5); end;";
  public static final String XMLSCH_ROOT_NODEMAP = "begin :1 := xdbqbe.getXMLSchemaRootNodeMap(:2,:3); end;";
  public static final String XMLSCH_GET_NAMESPACES = "begin :1 := xdbqbe.getXMLSchemaNamespaces(:2,:3); end;";
  public static final String XMLSCH_EXPAND_NODEMAP = "begin :1 := xdbqbe.expandXMLSchemaNodeMap(:2,:3,:4,:5); end;";
  public static final String XDBQBE_CREATE_QUERY = "begin :1 := xdbqbe.createQueryBlock(:2,:3,:4,:5,:6); end;";
  public static final String XDBQBE_COUNT_ROWS = "begin :1 := xdbqbe.countRows(:2); end;";
  public static final String XDBQBE_EXEC_QUERY = "begin :1 := xdbqbe.executeQuery(:2); end;";
  public static final String XDBQBE_ADD_ELEMENT = "begin :1 := xdbqbe.addElement(:2,:3,:4,:5); end;";
  public static final String XDBQBE_ADD_ATTRIBUTE = "begin :1 := xdbqbe.addAttribute(:2,:3,:4,:5); end;";
  public static final String XDBQBE_UPDATE_PREDICATE = "begin :1 := xdbqbe.updatePredicate(:2,:3,:4); end;";
  /**
   * Here the result is bind 2 and the input bind 1, so it needs bind 2 registered as the out
   * parameter rather than executeCallableStatement, which registers bind 1.
   */
  public static final String DEREF_REF_XMLTYPE = "begin :2 := xdb_utilities.derefXMLRef(:1); end;";

  public static final String XFILES_GET_SESSION_ID = "begin :1 := xfiles.getSessionId(); end;";
  public static final String XFILES_GET_SERVLET_CONTEXT = "begin :1 := xfiles.getServletContext(:2); end;";
  public static final String XFILES_SET_SERVLET_CONTEXT = "begin xfiles.setServletContext(:1,:2); end;";
  public static final String XFILES_WRITE_LOG = "begin xfiles.writeLogRecord(xmltype(:1)); end;";
  public static final String RENDER_HTML = "begin :1 := xfiles.renderAsHTML(:2); end;";
  /**
   * Selected from dual, these return one row with one column and run as queries, not calls.
   */
  public static final String FOLDER_TREE_SEARCH = "select xfiles.searchFolderTree(:1,:2) from dual";
  public static final String CURRENT_FOLDER_SEARCH = "select xfiles.searchFolder(:1,:2) from dual";
}
