/*
 * Stand-in for the database client's JNDI context factory: the environment key that asks a
 * lookup for a resource document rather than its content, and that key's value.
 */
package oracle.xdb.spi;

public class XDBContextFactory
{
  public static final String RETURN_OBJECT_TYPE = "oracle.xdb.spi.return.object.type";
  public static final String RETURN_TYPE_RESOURCE = "oracle.xdb.spi.return.type.resource";
}
