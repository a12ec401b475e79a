/*
 * Combines a JNDI Context with a repository resource. The no-argument list and listBindings and
 * the two-argument unbind are overloads beside Context's own forms.
 */
package com.oracle.st.xmldb.pm.jndi;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public interface JNDIContext extends Context, JNDIResource {
  
  public NamingEnumeration list() throws NamingException;
  public NamingEnumeration listBindings() throws NamingException;
  public void appendDirectoryListing() throws NamingException;
  public void unbind(String relativeDN, boolean recursive) throws NamingException;
}
