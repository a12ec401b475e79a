/*
 * Stand-in for the database client's own JNDI provider over the repository: a resource document
 * that is also a javax.naming.Context. The environment is kept; the repository operations are
 * given their behaviour by the stand-in database.
 */
package oracle.xdb.spi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

public class XDBResourceContext extends XDBResource implements Context
{
  protected Hashtable environment;

  /**
   * Keeps env itself, so entries the caller adds later are seen here.
   */
  public XDBResourceContext(Hashtable env) throws NamingException
  {
    super();
    this.environment = (env == null) ? new Hashtable() : env;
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

  public Object lookup(Name name) throws NamingException
  {
    throw notSupported("lookup");
  }

  public Object lookup(String name) throws NamingException
  {
    throw notSupported("lookup");
  }

  public void bind(Name name, Object obj) throws NamingException
  {
    throw notSupported("bind");
  }

  public void bind(String name, Object obj) throws NamingException
  {
    throw notSupported("bind");
  }

  public void rebind(Name name, Object obj) throws NamingException
  {
    throw notSupported("rebind");
  }

  public void rebind(String name, Object obj) throws NamingException
  {
    throw notSupported("rebind");
  }

  public void unbind(Name name) throws NamingException
  {
    throw notSupported("unbind");
  }

  public void unbind(String name) throws NamingException
  {
    throw notSupported("unbind");
  }

  public void rename(Name oldName, Name newName) throws NamingException
  {
    throw notSupported("rename");
  }

  public void rename(String oldName, String newName) throws NamingException
  {
    throw notSupported("rename");
  }

  public NamingEnumeration list(Name name) throws NamingException
  {
    throw notSupported("list");
  }

  public NamingEnumeration list(String name) throws NamingException
  {
    throw notSupported("list");
  }

  public NamingEnumeration listBindings(Name name) throws NamingException
  {
    throw notSupported("listBindings");
  }

  public NamingEnumeration listBindings(String name) throws NamingException
  {
    throw notSupported("listBindings");
  }

  public void destroySubcontext(Name name) throws NamingException
  {
    throw notSupported("destroySubcontext");
  }

  public void destroySubcontext(String name) throws NamingException
  {
    throw notSupported("destroySubcontext");
  }

  public Context createSubcontext(Name name) throws NamingException
  {
    throw notSupported("createSubcontext");
  }

  public Context createSubcontext(String name) throws NamingException
  {
    throw notSupported("createSubcontext");
  }

  public Object lookupLink(Name name) throws NamingException
  {
    throw notSupported("lookupLink");
  }

  public Object lookupLink(String name) throws NamingException
  {
    throw notSupported("lookupLink");
  }

  public NameParser getNameParser(Name name) throws NamingException
  {
    throw notSupported("getNameParser");
  }

  public NameParser getNameParser(String name) throws NamingException
  {
    throw notSupported("getNameParser");
  }

  public Name composeName(Name name, Name prefix) throws NamingException
  {
    throw notSupported("composeName");
  }

  public String composeName(String name, String prefix) throws NamingException
  {
    throw notSupported("composeName");
  }

  public String getNameInNamespace() throws NamingException
  {
    throw notSupported("getNameInNamespace");
  }

  private OperationNotSupportedException notSupported(String operation)
  {
    return new OperationNotSupportedException(operation + "() needs the repository");
  }
}
