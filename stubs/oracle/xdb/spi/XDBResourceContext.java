/*
 * Stand-in for the database's own JNDI provider over the repository: a folder's resource document
 * that is also a javax.naming.Context on the stand-in database (standin.Repository), acting as the
 * user of the connection of the GenericSQLServices kept under "SQL_MANAGER" in the environment.
 * Names are absolute or relative to this folder's path; /sys/oid/<resid> names a resource by id.
 * A lookup gives a folder as an XDBResourceContext; a file as an XDBResource when the environment
 * asks for RETURN_TYPE_RESOURCE, else its content as an XDBBinaryDocument.
 */
package oracle.xdb.spi;

import com.oracle.st.xmldb.pm.jndi.sql.GenericSQLServices;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import oracle.xdb.dom.XDBBinaryDocument;

import standin.Repository;

public class XDBResourceContext extends XDBResource implements Context
{
  protected Hashtable environment;
  protected String path;

  /**
   * The folder at env's PROVIDER_URL ("/" when unset). Keeps env itself, so entries the caller
   * adds later are seen here and by every context handed out from here.
   */
  public XDBResourceContext(Hashtable env) throws NamingException
  {
    super();
    this.environment = (env == null) ? new Hashtable() : env;
    this.path = Repository.normalize((String) environment.get(Context.PROVIDER_URL));
    try
    {
      String user = ((GenericSQLServices) environment.get("SQL_MANAGER")).getDatabaseConnection().getUserName();
      Repository repository = Repository.open();
      load(repository, user, repository.get(path));
    } catch (SQLException sqle)
    {
      throw naming(sqle, path);
    }
  }

  XDBResourceContext(Hashtable env, String path, Repository repository, String user, Repository.Res r) throws NamingException
  {
    super(repository, user, r);
    this.environment = env;
    this.path = path;
  }

  public Hashtable getEnvironment() throws NamingException
  {
    return environment;
  }

  public Object addToEnvironment(String propName, Object propVal) throws NamingException
  {
    return environment.put(propName, propVal);
  }

  public Object removeFromEnvironment(String propName) throws NamingException
  {
    return environment.remove(propName);
  }

  private String resolve(String name)
  {
    return Repository.normalize((name == null || name.startsWith("/")) ? name : path + "/" + name);
  }

  private Repository.Res find(String path) throws NamingException
  {
    Repository.Res r = repository.find(path);
    if (r == null)
      throw new NameNotFoundException(path);
    return r;
  }

  /** A folder as a context, a file as a resource. */
  private XDBResource resource(String path, Repository.Res r) throws NamingException
  {
    return r.folder ? new XDBResourceContext(environment, path, repository, user, r) : new XDBResource(repository, user, r);
  }

  public Object lookup(String name) throws NamingException
  {
    String target = resolve(name);
    Repository.Res r = find(target);
    if (r.folder || XDBContextFactory.RETURN_TYPE_RESOURCE.equals(environment.get(XDBContextFactory.RETURN_OBJECT_TYPE)))
      return resource(target, r);
    XDBBinaryDocument content = new XDBBinaryDocument();
    try
    {
      content.setStream(new ByteArrayInputStream(r.content));
    } catch (IOException ioe)
    {
      throw new IllegalStateException(ioe);
    }
    return content;
  }

  public Object lookupLink(String name) throws NamingException
  {
    return lookup(name);
  }

  public void bind(String name, Object obj) throws NamingException
  {
    String target = resolve(name);
    try
    {
      repository.createFile(user, target, bytes(obj));
    } catch (SQLException sqle)
    {
      throw naming(sqle, target);
    }
  }

  public void rebind(String name, Object obj) throws NamingException
  {
    String target = resolve(name);
    try
    {
      repository.rebind(user, target, bytes(obj));
    } catch (SQLException sqle)
    {
      throw naming(sqle, target);
    }
  }

  /**
   * A folder only when it is empty.
   */
  public void unbind(String name) throws NamingException
  {
    String target = resolve(name);
    try
    {
      repository.delete(user, target, false);
    } catch (SQLException sqle)
    {
      throw naming(sqle, target);
    }
  }

  public void destroySubcontext(String name) throws NamingException
  {
    unbind(name);
  }

  public void rename(String oldName, String newName) throws NamingException
  {
    String source = resolve(oldName);
    String target = resolve(newName);
    try
    {
      repository.rename(user, source, Repository.parentOf(target), Repository.nameOf(target));
    } catch (SQLException sqle)
    {
      throw naming(sqle, source);
    }
  }

  public Context createSubcontext(String name) throws NamingException
  {
    String target = resolve(name);
    try
    {
      return new XDBResourceContext(environment, target, repository, user, repository.createFolder(user, target));
    } catch (SQLException sqle)
    {
      throw naming(sqle, target);
    }
  }

  /**
   * NameClassPair(child name, class name) for each child, in name order.
   */
  public NamingEnumeration list(String name) throws NamingException
  {
    Vector pairs = new Vector();
    String folder = resolve(name);
    find(folder);
    for (String child : repository.children(folder))
    {
      String className = (repository.find(child).folder ? XDBResourceContext.class : XDBResource.class).getName();
      pairs.add(new NameClassPair(Repository.nameOf(child), className));
    }
    return new Enumeration(pairs.iterator());
  }

  /**
   * Binding(child name, XDBResource or XDBResourceContext) for each child, in name order.
   */
  public NamingEnumeration listBindings(String name) throws NamingException
  {
    Vector bindings = new Vector();
    String folder = resolve(name);
    find(folder);
    for (String child : repository.children(folder))
      bindings.add(new Binding(Repository.nameOf(child), resource(child, repository.find(child))));
    return new Enumeration(bindings.iterator());
  }

  public NameParser getNameParser(String name) throws NamingException
  {
    return new NameParser()
    {
      public Name parse(String name) throws NamingException
      {
        return new CompositeName(name);
      }
    };
  }

  public String composeName(String name, String prefix) throws NamingException
  {
    return (prefix + "/" + name).replaceAll("/+", "/");
  }

  public Name composeName(Name name, Name prefix) throws NamingException
  {
    return ((Name) prefix.clone()).addAll(name);
  }

  public String getNameInNamespace() throws NamingException
  {
    return path;
  }

  public Object lookup(Name name) throws NamingException
  {
    return lookup(name.toString());
  }

  public Object lookupLink(Name name) throws NamingException
  {
    return lookupLink(name.toString());
  }

  public void bind(Name name, Object obj) throws NamingException
  {
    bind(name.toString(), obj);
  }

  public void rebind(Name name, Object obj) throws NamingException
  {
    rebind(name.toString(), obj);
  }

  public void unbind(Name name) throws NamingException
  {
    unbind(name.toString());
  }

  public void destroySubcontext(Name name) throws NamingException
  {
    destroySubcontext(name.toString());
  }

  public void rename(Name oldName, Name newName) throws NamingException
  {
    rename(oldName.toString(), newName.toString());
  }

  public Context createSubcontext(Name name) throws NamingException
  {
    return createSubcontext(name.toString());
  }

  public NamingEnumeration list(Name name) throws NamingException
  {
    return list(name.toString());
  }

  public NamingEnumeration listBindings(Name name) throws NamingException
  {
    return listBindings(name.toString());
  }

  public NameParser getNameParser(Name name) throws NamingException
  {
    return getNameParser(name.toString());
  }

  /** A NamingEnumeration over a list made when it was asked for. */
  private static class Enumeration implements NamingEnumeration
  {
    private final Iterator items;

    Enumeration(Iterator items)
    {
      this.items = items;
    }

    public boolean hasMore()
    {
      return items.hasNext();
    }

    public Object next()
    {
      return items.next();
    }

    public boolean hasMoreElements()
    {
      return items.hasNext();
    }

    public Object nextElement()
    {
      return items.next();
    }

    public void close()
    {
    }
  }
}
