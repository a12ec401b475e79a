/*
 * Drives a servlet in-process the way a browser would. get and post build the parameters or a
 * multipart body. send wraps them in proxy HttpServletRequest and HttpServletResponse objects,
 * calls service, and returns what was written as UTF-8 text. The status, contentType and headers
 * fields describe the latest answer and are reset by every send. Cookies persist across calls, so
 * a cookie set by one answer goes out with the next request. find, count and purchaseOrder help
 * tests read answers and build data, and purchaseOrders seeds a new store.
 */
package com.oracle.st.xmldb.pm.xfiles;

import com.oracle.st.xmldb.pm.StandInStore;
import com.oracle.st.xmldb.pm.jndi.JNDIInitialContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Test helper: sends requests to a servlet's own service method, as a browser would, keeping the
 * cookies the servlet sets. Request and response are java.lang.reflect.Proxy objects.
 */
public class Browser
{
  /**
   * Separates the multipart parts. It must not appear inside any field or file content, or the
   * servlet would end a part early.
   */
  private static final String BOUNDARY = "----xfiles-test";

  /**
   * Insertion-ordered, so cookies go back in the order they were first set. A cookie set again
   * keeps its place and takes the new value.
   */
  public final Map<String, String> cookies = new LinkedHashMap<String, String>();
  /**
   * Reset to 200 by each send. Only sendError changes it.
   */
  public int status;
  public String contentType;
  public final Map<String, String> headers = new HashMap<String, String>();

  /** A GET with the parameters of a query string (not URL-encoded); the answer's text. */
  public String get(HttpServlet servlet, String query) throws Exception
  {
    Map<String, String> parameters = new HashMap<String, String>();
    // Splits on & and then at the first =. Pairs with no = or with = in the first position are
    // dropped, and a repeated name keeps its last value. Example: "a=b=c&x" gives only a -> "b=c".
    for (String pair : query.split("&"))
      if (pair.indexOf('=') > 0)
        parameters.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
    // A GET has an empty body and no content type.
    return send(servlet, "GET", parameters, null, new byte[0]);
  }

  /** A multipart/form-data POST of form fields and files (name, content, name, content, ...). */
  public String post(HttpServlet servlet, Map<String, String> fields, String... files) throws Exception
  {
    // Each field becomes one part under its own name. Because i steps by two, the file parts are
    // named file0, file2 and so on, each with its file name and an octet-stream type.
    StringBuilder body = new StringBuilder();
    for (Map.Entry<String, String> field : fields.entrySet())
      body.append("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n" +
                  field.getValue() + "\r\n");
    // Files must come in name and content pairs. An odd count reads past the end of the array and
    // throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < files.length; i += 2)
      body.append("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file" + i + "\"; filename=\"" + files[i] +
                  "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + files[i + 1] + "\r\n");
    // The closing delimiter is the boundary with a trailing "--".
    body.append("--" + BOUNDARY + "--\r\n");
    // The fields travel only in the body, so getParameter gives null for them. The servlet must
    // parse the multipart body itself.
    return send(servlet, "POST", new HashMap<String, String>(), "multipart/form-data; boundary=" + BOUNDARY,
                body.toString().getBytes("UTF-8"));
  }

  private String send(HttpServlet servlet, String method, final Map<String, String> parameters, final String type,
                      final byte[] body) throws Exception
  {
    final ByteArrayInputStream in = new ByteArrayInputStream(body);
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Cookies are copied before the call, so a cookie the servlet adds during this request goes
    // back only with the next one.
    final Cookie[] sent = new Cookie[cookies.size()];
    int i = 0;
    for (Map.Entry<String, String> cookie : cookies.entrySet())
      sent[i++] = new Cookie(cookie.getKey(), cookie.getValue());
    // The request URI is a slash plus the servlet's simple class name, for example /UploadFiles.
    final String uri = "/" + servlet.getClass().getSimpleName();
    status = HttpServletResponse.SC_OK;
    contentType = null;
    headers.clear();

    // Only the methods named here are answered. Any other request call throws
    // UnsupportedOperationException, so a servlet that needs more fails the test instead of
    // getting a default.
    HttpServletRequest request = (HttpServletRequest) proxy(HttpServletRequest.class, (p, m, a) -> {
      switch (m.getName())
      {
        case "getMethod": return method;
        case "getParameter": return parameters.get(a[0]);
        // A request without cookies gives null, as the servlet API specifies, not an empty array.
        case "getCookies": return sent.length == 0 ? null : sent;
        case "getRequestURI": return uri;
        case "getContentType": return type;
        case "getContentLength": return body.length;
        case "getCharacterEncoding": return null;
        case "getHeader": return "Content-Length".equalsIgnoreCase((String) a[0]) ? String.valueOf(body.length) : null;
        // Every stream returned reads from the same buffer and position. Its read gives -1 once
        // the body is used up.
        case "getInputStream": return new ServletInputStream()
        {
          public int read()
          {
            return in.read();
          }
        };
        default: throw new UnsupportedOperationException("request." + m.getName());
      }
    });
    HttpServletResponse response = (HttpServletResponse) proxy(HttpServletResponse.class, (p, m, a) -> {
      switch (m.getName())
      {
        case "setContentType": contentType = (String) a[0]; return null;
        case "setHeader": headers.put((String) a[0], (String) a[1]); return null;
        // Only the code is recorded, and any message argument is dropped. A call to setStatus
        // would throw, since only the methods listed are answered.
        case "sendError": status = (Integer) a[0]; return null;
        // Writes into the shared cookies map, which feeds the next send.
        case "addCookie": cookies.put(((Cookie) a[0]).getName(), ((Cookie) a[0]).getValue()); return null;
        case "getOutputStream": return new ServletOutputStream()
        {
          public void write(int b)
          {
            out.write(b);
          }
        };
        default: throw new UnsupportedOperationException("response." + m.getName());
      }
    });
    servlet.service(request, response);
    // The bytes are decoded as UTF-8 whatever contentType the servlet set.
    return out.toString("UTF-8");
  }

  private static Object proxy(Class<?> type, InvocationHandler handler)
  {
    return Proxy.newProxyInstance(Browser.class.getClassLoader(), new Class<?>[] { type }, handler);
  }

  /** The first group of a pattern's first match in text, or null. */
  public static String find(String text, String regex)
  {
    Matcher m = Pattern.compile(regex).matcher(text);
    return m.find() ? m.group(1) : null;
  }

  public static int count(String text, String part)
  {
    // Counts the literal, non-overlapping occurrences of part. The limit of -1 keeps trailing
    // empty pieces: "a<b<" with "<" splits into three pieces, giving 2.
    return text.split(Pattern.quote(part), -1).length - 1;
  }

  public static String purchaseOrder(String reference, String requestor, String country, String status)
  {
    // The values are inserted unescaped, so they must not hold markup characters.
    return "<PurchaseOrder xmlns=\"http://xfiles.example.com/po\" Status=\"" + status + "\"><Reference>" + reference +
      "</Reference><Requestor>" + requestor + "</Requestor><ShippingAddress><City>X</City><Country>" + country +
      "</Country></ShippingAddress></PurchaseOrder>";
  }

  /**
   * A new store (server-side user SCOTT) holding SCOTT's three purchase orders and their schema,
   * registered by SCOTT as http://xfiles.example.com/po.xsd.
   */
  public static void purchaseOrders() throws Exception
  {
    StandInStore.useNewStore("SCOTT");
    // SYS binds the schema into SCOTT's folder under /sys/schemas, then SCOTT binds the documents
    // through a separate context.
    JNDIInitialContext sys = StandInStore.open(JNDIInitialContext.JDBC_CONTEXT_FACTORY, "/", StandInStore.connect("SYS"));
    sys.bind("/sys/schemas/SCOTT/xfiles.example.com/po.xsd", StandInStore.stream(
      "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:po=\"http://xfiles.example.com/po\" " +
      "targetNamespace=\"http://xfiles.example.com/po\" elementFormDefault=\"qualified\">" +
      "<xs:element name=\"PurchaseOrder\"><xs:complexType><xs:sequence><xs:element name=\"Reference\"/>" +
      "<xs:element name=\"Requestor\"/><xs:element name=\"ShippingAddress\" type=\"po:AddressType\"/></xs:sequence>" +
      "<xs:attribute name=\"Status\"/></xs:complexType></xs:element><xs:complexType name=\"AddressType\">" +
      "<xs:sequence><xs:element name=\"City\"/><xs:element name=\"Country\"/></xs:sequence></xs:complexType></xs:schema>"));
    JNDIInitialContext scott = StandInStore.open(JNDIInitialContext.JDBC_CONTEXT_FACTORY, "/", StandInStore.connect("SCOTT"));
    scott.bind("/home/SCOTT/po1.xml", StandInStore.stream(purchaseOrder("PO-001", "Ann", "UK", "open")));
    scott.bind("/home/SCOTT/po2.xml", StandInStore.stream(purchaseOrder("PO-002", "Bob", "FR", "closed")));
    scott.bind("/home/SCOTT/po3.xml", StandInStore.stream(purchaseOrder("PO-003", "Ann", "FR", "closed")));
    // A document that is not a purchase order, for checks that must skip non-matching files.
    scott.bind("/home/SCOTT/notes.xml", StandInStore.stream("<Notes>not a purchase order</Notes>"));
  }
}
