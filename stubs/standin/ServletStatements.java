/*
 * Stand-in for the database-side packages the servlets call (XDBQBE, XFILES, XMLRef
 * dereferencing, HTML rendering, repository search): their statement texts and handlers, added to
 * the one statement table of Statements. Handlers get the binds, out values, result rows, the
 * session's user and the repository through Jdbc.Call (see Repository for the model's API).
 */
package standin;

import java.util.Map;

import standin.Jdbc.Handler;

final class ServletStatements
{
  private ServletStatements()
  {
  }

  /** Adds the servlets' statements to the table, each with Statements.put(table, text, handler). */
  static void register(Map<String, Handler> table)
  {
  }
}
