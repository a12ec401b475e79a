/*
 * Stand-in for the database's SQL and PL/SQL: the one table of the statement texts the project
 * runs (SQLCache, Exporter, Importer, XDBZipUtilities; the servlets' ones in ServletStatements),
 * keyed by the whitespace-folded text, each with the handler that does its work on the
 * repository. A text that is not in the table fails when it is executed.
 */
package standin;

import com.oracle.st.xmldb.pm.export.Exporter;
import com.oracle.st.xmldb.pm.export.Importer;
import com.oracle.st.xmldb.pm.jndi.sql.SQLCache;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import oracle.sql.CLOB;
import oracle.sql.RAW;

import standin.Jdbc.Call;
import standin.Jdbc.Handler;
import standin.Repository.Res;

public final class Statements
{
  private static final Map<String, Handler> TABLE = new HashMap<String, Handler>();

  /** Texts that are not public in the project's classes. */
  static final String EXPORT_VERSION_HISTORY =
    "select RESID.COLUMN_VALUE, DBMS_XDB_VERSION.GETRESOURCEBYRESID(RESID.COLUMN_VALUE) " +
    "  from table(xdb_utilities.getVersionsByResid(hexToRaw(:1))) RESID";
  static final String IMPORT_SCHEMA_INFO = "begin xdb_repository_import.getResourceSchemaInfo(); end;";
  static final String ZIP_GET_BINARY_CONTENT = "select xdburitype(:1).getBlob() from dual";
  static final String ZIP_CREATE_RESOURCE = "declare res boolean; begin res := dbms_xdb.createResource(:1,:2); end;";
  static final String ZIP_MKDIR = "begin xdb_utilities.mkdir(:1,TRUE); end;";

  private Statements()
  {
  }

  public static String fold(String text)
  {
    // Folds each run of whitespace to one space, including runs inside quoted literals, so two
    // texts whose literals differ only in spacing share one key here, unlike the database, which
    // keeps such literals distinct.
    return text.trim().replaceAll("\\s+", " ");
  }

  /** Adds a statement text and its handler to a table. */
  public static void put(Map<String, Handler> table, String text, Handler handler)
  {
    table.put(fold(text), handler);
  }

  static boolean isQuery(String text)
  {
    // Only a text that begins with select counts as a query here, whereas the database also runs a
    // text that begins with WITH or with a parenthesis as a query.
    return fold(text).toLowerCase().startsWith("select");
  }

  static Handler handler(String text) throws SQLException
  {
    Handler h = TABLE.get(fold(text));
    // Unlike the database, which runs any valid statement, this table runs only the texts
    // registered in the static block below, and any other text fails here with ORA-00900.
    if (h == null)
      throw new SQLException("ORA-00900: invalid SQL statement: the stand-in database does not know the statement \"" +
                             fold(text) + "\"", "42000", 900);
    return h;
  }

  static
  {
    Map<String, Handler> t = TABLE;

    // Resource rows: path, resid, res, content size, container, checked out.
    put(t, SQLCache.LOOKUP_INITIAL_CONTEXT, c -> {
      Res r = c.repo().find(c.string(2));
      if (r != null)
        c.resourceRow(c.string(1), r);
    });
    put(t, SQLCache.LOOKUP, c -> {
      Res r = c.repo().find(c.string(1));
      if (r != null)
        c.resourceRow(Repository.normalize(c.string(1)), r);
    });
    put(t, SQLCache.LOOKUP_BY_RESID, c -> {
      Res r = c.repo().byResid(c.string(1));
      if (r != null)
        c.resourceRow(c.repo().anyPath(r), r);
    });
    put(t, SQLCache.LOOKUP_CONTENT, c -> {
      Res r = c.repo().find(c.string(1));
      if (r != null && !r.folder)
        c.row(c.locator(r), r.contentType, Repository.date(r.modified));
    });
    put(t, SQLCache.LOOKUP_PROPERTIES, c -> {
      Res r = c.repo().find(c.string(1));
      if (r != null)
        c.row(RAW.newRAW(r.resid), r.checkedOutBy == null ? 0 : 1);
    });

    // Lists of paths.
    Handler list = c -> {
      for (String path : c.repo().children(c.string(1)))
        c.row(path);
    };
    put(t, SQLCache.LIST, list);
    put(t, SQLCache.LIST_BINDINGS, list);
    put(t, SQLCache.GET_AVAILABLE_ACLS, c -> {
      for (Map.Entry<String, Res> e : c.repo().under("/sys/acls").entrySet())
        if (!e.getValue().folder)
          c.row(e.getKey());
    });
    put(t, SQLCache.GET_WRITEABLE_FOLDERS, c -> {
      for (String path : c.repo().writableFolders(c.user()))
        c.row(path);
    });
    put(t, SQLCache.GET_VERSION_HISTORY, c -> {
      for (Res v : c.repo().versions(c.repo().get(c.string(1))))
        c.row("/sys/oid/" + v.resid);
    });

    // Changes.
    put(t, SQLCache.BIND, c -> {
      c.repo().createFile(c.user(), c.string(2), c.bytes(3));
      c.out(1, "TRUE");
    });
    put(t, SQLCache.REBIND, c -> c.repo().rebind(c.user(), c.string(1), c.bytes(2)));
    put(t, SQLCache.UNBIND, c -> c.repo().delete(c.user(), c.string(1), false));
    put(t, SQLCache.UNBIND_RECURSIVE, c -> c.repo().delete(c.user(), c.string(1), true));
    put(t, SQLCache.RENAME, c -> c.repo().rename(c.user(), c.string(1), c.string(2), c.string(3)));
    put(t, SQLCache.CREATE_SUBCONTEXT, c -> {
      boolean exists = c.repo().find(c.string(2)) != null;
      if (!exists)
        c.repo().createFolder(c.user(), c.string(2));
      c.out(1, exists ? "FALSE" : "TRUE");
    });
    put(t, SQLCache.UPDATE_RESOURCE, c -> c.repo().update(c.user(), c.string(2), c.string(1)));
    put(t, SQLCache.LOCK_RESOURCE, c -> c.out(1, c.repo().lock(c.user(), c.string(2))));
    put(t, SQLCache.UNLOCK_RESOURCE, c -> {
      String token = c.repo().lockToken(c.user(), c.string(1));
      c.out(2, token);
      c.repo().unlock(c.user(), c.string(3), token);
    });
    put(t, SQLCache.MAKE_VERSIONED, c -> c.out(1, RAW.newRAW(c.repo().makeVersioned(c.user(), c.string(2)))));
    put(t, SQLCache.CHECKOUT_RESOURCE, c -> c.repo().checkOut(c.user(), c.string(1)));
    put(t, SQLCache.CHECKIN_RESOURCE, c -> c.out(1, RAW.newRAW(c.repo().checkIn(c.user(), c.string(2)))));
    put(t, SQLCache.CREATE_PUBLIC_FOLDER, c -> c.repo().createPublicFolder(c.user()));
    put(t, SQLCache.CREATE_FOLDER_TREE, c -> c.repo().createTree(c.user(), c.string(1)));
    put(t, SQLCache.SET_ACL, c -> c.repo().setAcl(c.user(), c.string(1), c.string(2)));
    put(t, SQLCache.MOVE_RESOURCE, c -> {
      c.repo().link(c.user(), c.string(1), c.string(2), c.string(3));
      c.repo().delete(c.user(), c.string(4), false);
    });
    put(t, SQLCache.PUBLISH_RESOURCE, c -> {
      c.repo().link(c.user(), c.string(1), c.string(2), c.string(3));
      c.repo().makeReadableByAll(c.user(), c.string(4));
    });
    put(t, SQLCache.LINK_RESOURCE, c -> c.repo().link(c.user(), c.string(1), c.string(2), c.string(3)));
    put(t, SQLCache.GET_FOLDER_PERMISSIONS, c -> {
      Res r = c.repo().find(c.string(2));
      c.out(1, r != null && c.repo().mayWrite(c.user(), r) ? 1 : 0);
    });
    // The print mode changes nothing in the stand-in's output.
    put(t, SQLCache.SET_PRINT_MODE, c -> { });

    // Exporter: resid, path, container, ACL path, res as a CLOB.
    Handler lookupResource = c -> exportRow(c, c.string(1), c.repo().find(c.string(1)), false);
    put(t, Exporter.LOOKUP_RESOURCE, lookupResource);
    put(t, Exporter.LOOKUP_ACL, c -> exportRow(c, c.string(1), c.repo().find(c.string(1)), true));
    put(t, Exporter.LIST_FOLDER_CONTENTS, c -> {
      for (String path : c.repo().children(c.string(1)))
        exportRow(c, path, c.repo().find(path), false);
    });
    put(t, EXPORT_VERSION_HISTORY, c -> {
      Res r = c.repo().byResid(c.string(1));
      if (r != null)
        for (Res v : c.repo().versions(r))
          c.row(RAW.newRAW(v.resid), new CLOB(c.repo().resourceXml(v)));
    });
    put(t, Exporter.LOOKUP_CONTENT, c -> {
      for (Res r : c.repo().under(c.string(1)).values())
        if (!r.folder)
          c.row(RAW.newRAW(r.resid), c.locator(r));
    });

    // Importer.
    put(t, IMPORT_SCHEMA_INFO, c -> { });
    put(t, Importer.CREATE_EMPTY_RESOURCE,
        c -> c.repo().importResource(c.user(), c.string(1), c.string(2), c.string(3), c.string(4)));
    put(t, Importer.GET_LOB_LOCATOR, c -> {
      Res r = c.repo().get(c.string(1));
      c.out(2, c.packageLocator(r));
      c.repo().delete(c.user(), c.string(1), false);
    });
    put(t, Importer.DELETE_FOLDER_LINK, c -> c.repo().deleteFolderLinks(c.user(), c.string(1)));

    // XDBZipUtilities.
    put(t, ZIP_GET_BINARY_CONTENT, c -> c.row(c.locator(c.repo().get(c.string(1)))));
    put(t, ZIP_CREATE_RESOURCE, c -> c.repo().createFile(c.user(), c.string(1), c.bytes(2)));
    put(t, ZIP_MKDIR, c -> c.repo().createTree(c.user(), c.string(1)));

    ServletStatements.register(t);
  }

  private static void exportRow(Call c, String path, Res r, boolean acl) throws SQLException
  {
    if (r != null)
      c.row(RAW.newRAW(r.resid), Repository.normalize(path), acl ? "false" : String.valueOf(r.folder), r.acl,
            new CLOB(c.repo().resourceXml(r)));
  }
}
