/*
 * Signals, as a NamingException, that a requested feature is unavailable, prefixing any detail
 * with a fixed marker.
 */
package com.oracle.st.xmldb.pm.jndi.shared;

import javax.naming.NamingException;

public class NotImplementedException extends NamingException {
    public NotImplementedException() {
    super("Unimplemented Feature");
  }

  public NotImplementedException(String s) {
    super("Unimplemented Feature : " + s);
  }
}
