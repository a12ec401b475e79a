/*
 * Adapts an XDB resource folder to the project's JNDIContext. Each instance keeps an
 * XDBResourceContext as its base resource and forwards bind, rename, list, name-parsing and
 * environment calls to it. String lookups and binding listings build full paths by joining this
 * context's path with child names. They pass the shared initialContext to every wrapper they
 * create, so children stay tied to the same root. Recursive unbinding walks the tree itself
 * through list() before removing each node.
 */
package com.oracle.st.xmldb.pm.jndi.oci;

import com.oracle.st.xmldb.pm.jndi.JNDIContext;
import com.oracle.st.xmldb.pm.jndi.JNDIInitialContext;
import com.oracle.st.xmldb.pm.jndi.JNDIResource;
import com.oracle.st.xmldb.pm.jndi.shared.DocumentImpl;
import com.oracle.st.xmldb.pm.jndi.shared.XDBNamingEnumeration;

import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import oracle.xdb.spi.XDBResource;
import oracle.xdb.spi.XDBResourceContext;

/**
 * JNDI context over an XDBResourceContext. Most methods pass through to the base context and
 * return its raw objects. Only lookup(String), createSubcontext(String) and the listBindings
 * overloads wrap results in OCI resource objects.
 */
public class OCIContextImpl extends OCIResourceImpl implements JNDIContext
{

  /**
   * Used for child contexts; the initialContext given here is handed on to every object this
   * context wraps.
   */
  public OCIContextImpl (String name, XDBResourceContext xdbResource, JNDIInitialContext initialContext) throws NamingException
  {
    super (name, xdbResource, initialContext);       
  }
  
  /**
   * Root form with no initial context argument; OCIInitialContextImpl calls this and then sets
   * itself as the initial context.
   */
  public OCIContextImpl(String name, XDBResourceContext root) throws NamingException
  {
    super(name, root);
  }
  
  /**
   * Both constructors take an XDBResourceContext, which is what this cast expects the base
   * resource to be.
   */
  private XDBResourceContext getBaseContext()
  {
    return (XDBResourceContext) this.getBaseResource();
  }

  public Object lookup(String name) throws NamingException
  {
    // Only an XDBResource is wrapped: content (looked up without RETURN_OBJECT_TYPE) is returned as
    // it is. Folders become OCIContextImpl and every other resource becomes OCIResourceImpl, with
    // the name resolved against this context's path as the wrapper's name.
    Object object = this.getBaseContext().lookup(name);
    if (!(object instanceof XDBResource))
    {
      return object;
    }
    // Normalized only after the base lookup, so the wrapper carries the resolved path while the
    // base context sees the name as given.
    name = this.normalizeName(name);
    XDBResource xdbResource = (XDBResource) object;
    JNDIResource jndiResource = null;
    if (xdbResource.isFolder())
    {
      jndiResource = new OCIContextImpl(name, (XDBResourceContext) xdbResource, initialContext);
    } else
    {
      jndiResource = new OCIResourceImpl(name, xdbResource, this.initialContext);
    }
    return jndiResource;
  }

  /**
   * Unlike the String overload, the result comes back unwrapped from the base context.
   */
  public Object lookup(Name name) throws NamingException
  {
    return (this.getBaseContext().lookup(name));
  }
  
  public void bind(Name name, Object obj) throws NamingException
  {
    this.getBaseContext().bind(name, obj);
  }
  
  public void bind(String name, Object obj) throws NamingException
  {
    this.getBaseContext().bind(name, obj);    
  }

  public void rebind(Name name, Object obj) throws NamingException
  {
    this.getBaseContext().rebind(name, obj);
  }
  
  public void rebind(String name, Object obj) throws NamingException
  {
    this.getBaseContext().rebind(name, obj);
  }

  public void unbind(Name name) throws NamingException
  {
    this.getBaseContext().unbind(name);
  }
  
  public void unbind(String name) throws NamingException
  {
    this.getBaseContext().unbind(name);
  }
  
  /**
   * Depth first: with isRecursive set, every child listed under name is removed, by this same
   * method, before name itself. Example: unbind("a", true), where a holds b and b holds c, removes
   * a/b/c, then a/b, then a. Child paths join the name as passed to the child name with "/". With
   * isRecursive false, only the base unbind runs.
   */
  public void unbind(String name, boolean isRecursive) throws NamingException {
	  if (isRecursive) {
		  NamingEnumeration list = this.list(name);
		  while (list.hasMore()) {
			  NameClassPair nc = (NameClassPair) list.next();
			  String childName = nc.getName();
			  String childPath = name + "/" + childName;
			  this.unbind(childPath, isRecursive);
		  }
	  }
	  this.unbind(name);
  }

  public void rename(Name oldName, Name newName) throws NamingException
  {
    this.getBaseContext().rename(oldName, newName);
  }
  
  public void rename(String oldName, String newName) throws NamingException
  {
    this.getBaseContext().rename(oldName, newName);
  }

  public NamingEnumeration list(Name name) throws NamingException
  {
    return (this.getBaseContext().list(name));
  }
  
  /**
   * Lists this context's own contents by passing its resource path as the name to the base
   * context.
   */
  public NamingEnumeration list() throws NamingException {
	  return this.list(this.getResourcePath());
  }

  public NamingEnumeration list(String name) throws NamingException
  {
    return this.getBaseContext().list(name);
  }

  /**
   * The Name is turned into a string to build the folder path given to every wrapped binding.
   */
  public NamingEnumeration listBindings(Name name) throws NamingException
  {
    NamingEnumeration source = this.getBaseContext().listBindings(name);
    return this.createNamingEnumeration (source, this.normalizeName(name.toString()));
  }
  
  public NamingEnumeration listBindings () throws NamingException {
	  return this.listBindings(this.getResourcePath());
  }

  public NamingEnumeration listBindings(String name) throws NamingException
  {
    NamingEnumeration source = this.getBaseContext().listBindings(name);
    return this.createNamingEnumeration (source, this.normalizeName(name));
  }

  /**
   * Drains the whole source into a Vector, so the base enumeration is spent by the time this
   * returns. Each binding's object is cast to XDBResource and wrapped as an OCIResourceImpl, even
   * for folders, under its full path. A slash is added only when folderPath lacks one, so "/home"
   * and "/home/" with child "doc.xml" both give "/home/doc.xml". The returned Binding keeps the
   * child's short name.
   */
  public NamingEnumeration createNamingEnumeration (NamingEnumeration source, String folderPath) throws NamingException
  {
      if (DocumentImpl.DEBUG)
        System.out.println ("OCIContextImpl.createNamingEnumeration(): Entering Method.");

    Vector jndiResources = new Vector();
    while (source.hasMore())
    {
        Binding binding = (Binding) source.next();
        XDBResource ociResource = (XDBResource) binding.getObject();   
        String path = folderPath;
        if (!path.endsWith("/"))
        {
          path = path + "/";
        }
        path = path + binding.getName();
        if  (DocumentImpl.DEBUG)
          System.out.println ("OCIContextIpl.createNamingEnumeration() : Binding : " + binding.getName() + " is an instance of " + ociResource.getClass().getName());        
         JNDIResource jndiResource = new OCIResourceImpl (path, ociResource, initialContext);
         Binding jndiBinding = new Binding (binding.getName(), jndiResource);
         jndiResources.add (jndiBinding);

    }
    NamingEnumeration names = new XDBNamingEnumeration (jndiResources);
    if  (DocumentImpl.DEBUG)
          System.out.println ("OCIContextImpl.createNamingEnumeration(): Processing Complete.");

    return names;
  }

  public void destroySubcontext(Name name) throws NamingException
  {
    this.getBaseContext().destroySubcontext(name);
  }

  public void destroySubcontext(String name) throws NamingException
  {
    this.getBaseContext().destroySubcontext(name);    
  }

  /**
   * Returns the base context's result unwrapped, unlike the String overload below.
   */
  public Context createSubcontext(Name name) throws NamingException
  {
    return (this.getBaseContext().createSubcontext(name));
  }

  /**
   * The new OCIContextImpl takes name exactly as passed, without normalizeName, and the cast
   * expects the base context to return an XDBResourceContext.
   */
  public Context createSubcontext(String name) throws NamingException
  {
    return new OCIContextImpl(name, (XDBResourceContext) this.getBaseContext().createSubcontext(name), initialContext);
  }

  public Object lookupLink(Name name) throws NamingException
  {
    return (this.getBaseContext().lookupLink(name));
  }

  public Object lookupLink(String name) throws NamingException
  {
    return (this.getBaseContext().lookupLink(name));
  }

  public NameParser getNameParser(Name name) throws NamingException
  {
    return (this.getBaseContext().getNameParser(name));
  }

  public NameParser getNameParser(String name) throws NamingException
  {
    return (this.getBaseContext().getNameParser(name));
  }

  public Name composeName(Name name, Name prefix) throws NamingException
  {
    return (this.getBaseContext().composeName(name, prefix));
  }

  public String composeName(String name, String prefix) throws NamingException
  {
    return (this.getBaseContext().composeName(name, prefix));
  }

  public Object addToEnvironment(String propName, Object propVal) throws NamingException
  {
    return (this.getBaseContext().addToEnvironment(propName, propVal));
  }

  public Object removeFromEnvironment(String propName) throws NamingException
  {
    return (this.getBaseContext().removeFromEnvironment(propName));
  }

  public Hashtable getEnvironment() throws NamingException
  {
    return (this.getBaseContext().getEnvironment());
  }

  public String getNameInNamespace() throws NamingException
  {
    return (this.getBaseContext().getNameInNamespace());
  }

	/**
	 * Hands the wrapped bindings of this context's own path, built by createNamingEnumeration, to
	 * appendDirectoryListingImpl.
	 */
	public void appendDirectoryListing() throws NamingException {
		this.appendDirectoryListingImpl(this.listBindings(this.getResourcePath()));
	}
}
