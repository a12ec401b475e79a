/*
 * Stand-in for the database client's DOM parser: parses with JAXP (namespace-aware) and copies
 * the result into an XMLDocument, so that every element is an XMLElement.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DOMParser
{
  private XMLDocument document;
  private PrintStream errorStream = null;
  private boolean showWarnings = false;

  public void setErrorStream(OutputStream os)
  {
    errorStream = (os instanceof PrintStream) ? (PrintStream) os : new PrintStream(os, true);
  }

  public void showWarnings(boolean flag)
  {
    showWarnings = flag;
  }

  public void parse(Reader reader) throws IOException, SAXException
  {
    parse(new InputSource(reader));
  }

  /**
   * Errors go to the error stream (warnings too when shown); a fatal error is thrown.
   */
  public void parse(InputSource source) throws IOException, SAXException
  {
    Document parsed;
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      DocumentBuilder builder = factory.newDocumentBuilder();
      builder.setErrorHandler(new ErrorHandler()
      {
        public void warning(SAXParseException e)
        {
          if (showWarnings)
            report("Warning", e);
        }

        public void error(SAXParseException e)
        {
          report("Error", e);
        }

        public void fatalError(SAXParseException e) throws SAXException
        {
          report("Fatal Error", e);
          throw e;
        }
      });
      parsed = builder.parse(source);
    } catch (ParserConfigurationException pce)
    {
      throw new SAXException(pce);
    }
    XMLDocument result = new XMLDocument();
    for (Node child = parsed.getFirstChild(); child != null; child = child.getNextSibling())
    {
      short type = child.getNodeType();
      // Only elements, processing instructions and comments are copied into the result, so a
      // DOCTYPE declaration in the input is dropped here and getDoctype() gives null, unlike the
      // client library's parser, whose document keeps the declaration as its DTD.
      if (type == Node.ELEMENT_NODE || type == Node.PROCESSING_INSTRUCTION_NODE || type == Node.COMMENT_NODE)
        result.appendChild(result.importNode(child, true));
    }
    result.setXmlStandalone(parsed.getXmlStandalone());
    document = result;
  }

  /**
   * The document from the last parse, or null.
   */
  public XMLDocument getDocument()
  {
    return document;
  }

  private void report(String kind, SAXParseException e)
  {
    if (errorStream != null)
      errorStream.println(kind + " at line " + e.getLineNumber() + ", column " + e.getColumnNumber() + ": " + e.getMessage());
  }
}
