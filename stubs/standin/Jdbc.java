/*
 * Stand-in for the database's side of a JDBC session: the connection, statement and result-set
 * objects that OracleDriver hands out, made with java.lang.reflect.Proxy. They answer the methods
 * the project calls and throw SQLFeatureNotSupportedException for the rest. A statement is run by
 * the handler that Statements keeps for its text; the handler reads the binds and gives out
 * values and rows through a Call.
 */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.NUMBER;
import oracle.sql.RAW;
import oracle.xdb.XMLType;

public final class Jdbc
{
  private Jdbc()
  {
  }

  /** What a statement text runs. */
  public interface Handler
  {
    void run(Call call) throws SQLException;
  }

  /** A connection of the stand-in database for a user (upper-cased; no password check). */
  public static OracleConnection connect(String user, boolean autoCommit) throws SQLException
  {
    Session session = new Session();
    session.user = (user == null || user.trim().length() == 0) ? Repository.ANONYMOUS : user.trim().toUpperCase();
    session.repo = Repository.open();
    session.repo.startSession(session.user);
    session.autoCommit = autoCommit;
    session.connection = (OracleConnection) proxy(OracleConnection.class, session);
    return session.connection;
  }

  private static Object proxy(Class<?> type, Answer answer)
  {
    return Proxy.newProxyInstance(Jdbc.class.getClassLoader(), new Class<?>[] { type }, answer);
  }

  /** A proxy handler: Object methods here, the rest in answer(). */
  private abstract static class Answer implements InvocationHandler
  {
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
    {
      String name = m.getName();
      int n = args == null ? 0 : args.length;
      if (name.equals("equals") && n == 1)
        return proxy == args[0];
      if (name.equals("hashCode") && n == 0)
        return System.identityHashCode(proxy);
      if (name.equals("toString") && n == 0)
        return toString();
      Object result = answer(name, n == 0 ? new Object[0] : args);
      if (result == UNSUPPORTED)
        throw new SQLFeatureNotSupportedException("Not supported by the stand-in database: " + m);
      return result;
    }

    abstract Object answer(String name, Object[] args) throws SQLException;
  }

  private static final Object UNSUPPORTED = new Object();

  /** A session: the connected user and the connection's state. */
  public static final class Session extends Answer
  {
    public String user;
    public Repository repo;
    public OracleConnection connection;
    boolean autoCommit;

    Object answer(String name, Object[] args) throws SQLException
    {
      if ((name.equals("prepareStatement") || name.equals("prepareCall")) && args.length == 1)
        return proxy(OracleCallableStatement.class, new StatementAnswer(this, (String) args[0]));
      if (name.equals("commit"))
        repo.commit();
      else if (name.equals("rollback") && args.length == 0)
        repo.rollback();
      else if (name.equals("setAutoCommit"))
        autoCommit = (Boolean) args[0];
      else if (name.equals("getUserName"))
        return user;
      else
        return UNSUPPORTED;
      return null;
    }

    public String toString()
    {
      return "stand-in connection of " + user;
    }
  }

  /** One execution of a statement: its binds, out values and rows. */
  public static final class Call
  {
    public final Session session;
    private final Map<Integer, Object> binds;
    final Map<Integer, Object> outs = new HashMap<Integer, Object>();
    final List<Object[]> rows = new ArrayList<Object[]>();

    Call(Session session, Map<Integer, Object> binds)
    {
      this.session = session;
      this.binds = binds;
    }

    public String user()
    {
      return session.user;
    }

    public Repository repo()
    {
      return session.repo;
    }

    public OracleConnection connection()
    {
      return session.connection;
    }

    /** The bind as text (a CLOB's or an XMLType's text, a number's digits, a RAW's hex). */
    public String string(int i) throws SQLException
    {
      return asString(binds.get(i));
    }

    /** The bind as bytes (a BLOB's content; empty when null). */
    public byte[] bytes(int i) throws SQLException
    {
      Object v = binds.get(i);
      if (v instanceof BLOB)
        return ((BLOB) v).getBytes();
      return v == null ? new byte[0] : asString(v).getBytes(StandardCharsets.UTF_8);
    }

    public int number(int i) throws SQLException
    {
      return asInt(binds.get(i));
    }

    /** Sets out parameter i (converted when read by the getter called). */
    public void out(int i, Object value)
    {
      outs.put(i, value);
    }

    /** Adds a result row. */
    public void row(Object... columns)
    {
      rows.add(columns);
    }

    public XMLType xml(String text) throws SQLException
    {
      return XMLType.createXML(session.connection, text);
    }

    /** A live locator of the resource's content: bytes written to it become the content. */
    public BLOB locator(Repository.Res r)
    {
      return new ContentLocator(session, r, true);
    }

    /** The same for the database's own packages: writes are not checked against the ACL. */
    public BLOB packageLocator(Repository.Res r)
    {
      return new ContentLocator(session, r, false);
    }

    /** The resource row of SQLCache's lookups: path, resid, res, size, container, checked out. */
    public void resourceRow(String path, Repository.Res r) throws SQLException
    {
      row(path, RAW.newRAW(r.resid), xml(repo().resourceXml(r)), r.content.length,
          r.folder ? "TRUE" : "FALSE", r.checkedOutBy == null ? 0 : 1);
    }
  }

  /** A BLOB handed out for a stored resource; bytes written to it are the resource's content. */
  static final class ContentLocator extends BLOB
  {
    private final Session session;
    private final String resid;
    private final boolean checked;

    ContentLocator(Session session, Repository.Res r, boolean checked)
    {
      super(r.content);
      this.session = session;
      this.resid = r.resid;
      this.checked = checked;
    }

    protected void store(byte[] data) throws SQLException
    {
      synchronized (session.repo)
      {
        session.repo.writeContent(session.user, resid, data, checked);
        super.store(data);
      }
    }
  }

  // *********************************************************************
  // *                       Value conversions                           *
  // *********************************************************************

  static String asString(Object v) throws SQLException
  {
    if (v == null || v instanceof String)
      return (String) v;
    if (v instanceof CLOB)
      return ((CLOB) v).stringValue();
    if (v instanceof XMLType)
      return ((XMLType) v).getStringVal();
    if (v instanceof NUMBER)
      return ((NUMBER) v).stringValue();
    if (v instanceof RAW)
      return ((RAW) v).stringValue();
    if (v instanceof BLOB)
      return new String(((BLOB) v).getBytes(), StandardCharsets.UTF_8);
    return v.toString();
  }

  static int asInt(Object v) throws SQLException
  {
    if (v == null)
      return 0;
    if (v instanceof Number)
      return ((Number) v).intValue();
    if (v instanceof NUMBER)
      return ((NUMBER) v).intValue();
    return new NUMBER(asString(v)).intValue();
  }

  /** A column or out value as the getter called gives it; UNSUPPORTED for other getters. */
  static Object convert(String getter, Object v) throws SQLException
  {
    if (getter.equals("getObject"))
      return v;
    if (getter.equals("getString"))
      return asString(v);
    if (v == null)
      return null;
    if (getter.equals("getNUMBER"))
      return v instanceof NUMBER ? v : new NUMBER(asString(v));
    if (getter.equals("getRAW"))
      return v instanceof RAW ? v : RAW.newRAW(asString(v));
    if (getter.equals("getBLOB"))
      return v instanceof BLOB ? v : new BLOB(v instanceof byte[] ? (byte[]) v : asString(v).getBytes(StandardCharsets.UTF_8));
    if (getter.equals("getCLOB"))
      return v instanceof CLOB ? v : new CLOB(asString(v));
    return UNSUPPORTED;
  }

  // *********************************************************************
  // *                    Statements and result sets                     *
  // *********************************************************************

  /** A prepared or callable statement: binds kept between executions, as JDBC does. */
  static final class StatementAnswer extends Answer
  {
    private final Session session;
    private final String text;
    private final Map<Integer, Object> binds = new HashMap<Integer, Object>();
    private Map<Integer, Object> outs = new HashMap<Integer, Object>();
    private boolean closed;

    StatementAnswer(Session session, String text)
    {
      this.session = session;
      this.text = text;
    }

    Object answer(String name, Object[] args) throws SQLException
    {
      if (name.equals("close"))
      {
        closed = true;
        return null;
      }
      if (closed)
        throw new SQLException("Statement is closed", "99999", 17009);
      if (name.startsWith("set") && args.length == 2 && args[0] instanceof Integer &&
          (name.equals("setString") || name.equals("setObject") || name.equals("setInt") || name.equals("setBLOB") ||
           name.equals("setCLOB") || name.equals("setNUMBER") || name.equals("setRAW")))
      {
        binds.put((Integer) args[0], args[1]);
        return null;
      }
      if (name.equals("registerOutParameter") && args[0] instanceof Integer)
        return null;
      if (args.length == 0 && (name.equals("execute") || name.equals("executeQuery")))
      {
        Call call = run();
        if (name.equals("executeQuery"))
          return proxy(OracleResultSet.class, new ResultSetAnswer(call.rows));
        return Statements.isQuery(text);
      }
      if (name.startsWith("get") && args.length == 1 && args[0] instanceof Integer)
        return convert(name, outs.get(args[0]));
      return UNSUPPORTED;
    }

    private Call run() throws SQLException
    {
      Handler handler = Statements.handler(text);
      Call call = new Call(session, new HashMap<Integer, Object>(binds));
      synchronized (session.repo)
      {
        handler.run(call);
        if (session.autoCommit)
          session.repo.commitIfChanged();
      }
      outs = call.outs;
      return call;
    }

    public String toString()
    {
      return "stand-in statement: " + text;
    }
  }

  /** Rows of a query; values converted by the getter called. */
  static final class ResultSetAnswer extends Answer
  {
    private final List<Object[]> rows;
    private int index = -1;
    private boolean closed;

    ResultSetAnswer(List<Object[]> rows)
    {
      this.rows = rows;
    }

    Object answer(String name, Object[] args) throws SQLException
    {
      if (name.equals("close"))
      {
        closed = true;
        return null;
      }
      if (closed)
        throw new SQLException("Result set is closed", "99999", 17010);
      if (name.equals("next") && args.length == 0)
        return ++index < rows.size();
      if (name.startsWith("get") && args.length == 1 && args[0] instanceof Integer)
      {
        if (index < 0 || index >= rows.size())
          throw new SQLException("Result set is not on a row", "99999", 17289);
        Object[] row = rows.get(index);
        int column = (Integer) args[0];
        if (column < 1 || column > row.length)
          throw new SQLException("Invalid column index: " + column, "99999", 17003);
        return convert(name, row[column - 1]);
      }
      return UNSUPPORTED;
    }

    public String toString()
    {
      return "stand-in result set of " + rows.size() + " rows";
    }
  }
}
