/*
 * Walks a caller-supplied Vector as a one-pass NamingEnumeration: reading an element removes it
 * from that same Vector, and close empties it.
 */
package com.oracle.st.xmldb.pm.jndi.shared;

import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class XDBNamingEnumeration implements NamingEnumeration
{
  Vector names;

  public XDBNamingEnumeration(Vector names)
  {
    this.names = names;
  }

  public Object next() throws NamingException {
    return nextElement();
  }

  public boolean hasMore() throws NamingException {
    return hasMoreElements();
  }

  public void close() throws NamingException {
    names.clear();
  }

  public boolean hasMoreElements() {
    return names.size() != 0;
  }

  public Object nextElement() {
    // Callers must check hasMore first, because get(0) on an empty Vector throws
    // ArrayIndexOutOfBoundsException.
    Object object = names.get(0);
    names.removeElementAt(0);
    return object;
  }

}
