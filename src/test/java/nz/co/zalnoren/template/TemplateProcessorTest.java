/*
 * Checks TemplateProcessor end to end by rendering class-path templates and comparing the exact
 * output. Data comes in as a Hashtable, through Jetty servlet requests and sessions, or as
 * application data. The tests also cover template caching and the HTML error pages produced for
 * bad or missing templates.
 */
package nz.co.zalnoren.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Scanner;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.Test;

public class TemplateProcessorTest {

    /**
     * age is a public field and name is private behind getName, so one template reads a property
     * both ways; the expected "Bob|30" comes from the second person.
     */
    public static class Person {
        public int age;
        private String name;

        public Person(String name, int age) {
            this.name = name;
            this.age = age;
        }

        public String getName() {
            return name;
        }
    }

    private final TemplateProcessor tp = new TemplateProcessor();

    /**
     * Pairs alternate key then value, so data("a", 1) maps a to 1; an odd-length array throws at
     * pairs[i + 1], and Hashtable rejects null keys or values.
     */
    private static Hashtable data(Object... pairs) {
        Hashtable data = new Hashtable();
        for (int i = 0; i < pairs.length; i += 2)
            data.put(pairs[i], pairs[i + 1]);
        return data;
    }

    @Test
    public void rendersToStringAndStream() throws Exception {
        // The same template must give identical text whether it is returned as a String or written
        // to a stream.
        assertEquals("<p>Hello Ann!</p>\n", tp.getHtml("/page.html", data("user", "Ann")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        tp.write("/page.html", out, data("user", "Bob"));
        assertEquals("<p>Hello Bob!</p>\n", out.toString());
    }

    @Test
    public void looksUpNestedIndexedGetterAndFieldNames() throws Exception {
        // a maps to b, which maps to c, giving the nested value "deep"; list is an array, so
        // indexed lookups yield x and y.
        Hashtable data = data("a", data("b", data("c", "deep")), "list", new String[] { "x", "y" });
        Vector people = new Vector();
        people.addElement(new Person("Ann", 30));
        people.addElement(new Person("Bob", 40));
        data.put("people", people);
        assertEquals("deep|x|y|Bob|30|\n", tp.getHtml("/names.html", data));
    }

    @Test
    public void loopsOverArrayVectorAndEnumeration() throws Exception {
        Vector v = new Vector();
        v.addElement("1");
        v.addElement("2");
        assertEquals("[1][2]", tp.getHtml("/for.html", data("items", new String[] { "1", "2" })));
        assertEquals("[1][2]", tp.getHtml("/for.html", data("items", v)));
        // An Enumeration can be iterated only once, so the same Vector is passed again as a fresh
        // enumeration.
        assertEquals("[1][2]", tp.getHtml("/for.html", data("items", v.elements())));
    }

    @Test
    public void takesThenBranchOnFlagAndEqualValues() throws Exception {
        assertEquals("yes|same", tp.getHtml("/if.html", data("flag", Boolean.TRUE, "a", "1", "b", "1")));
    }

    @Test
    public void takesElseBranchOnFalseMissingAndUnequal() throws Exception {
        assertEquals("no|", tp.getHtml("/if.html", data("flag", Boolean.FALSE, "a", "1", "b", "2")));
        // With flag and b both absent, the else branch and the unequal case are taken, as when
        // they are false and unequal.
        assertEquals("no|", tp.getHtml("/if.html", data("a", "1")));
    }

    @Test
    public void printsNothingForIndexOutOfRangeAndEmptyLists() throws Exception {
        // An index past the end of a one-element array, an empty array and an empty Vector each
        // add nothing between the separators.
        assertEquals("||", tp.getHtml("/rules.html",
                data("list", new String[] { "x" }, "empty", new String[0], "none", new Vector())));
    }

    @Test
    public void rendersServletRequestWithParametersAndSession() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from the connector once
        // the server has started.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(new ServletHolder(new HttpServlet() {
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                // The session attribute is set before rendering so that the template can print it;
                // the expected "ann" relies on this order.
                request.getSession(true).setAttribute("user", "ann");
                new TemplateProcessor().write("/servlet.html", null, request, response);
            }
        }), "/*");
        server.setHandler(context);
        server.start();
        try {
            int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            // b is sent twice, and the expected "y" shows that the last value is the one printed.
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/?a=1&b=x&b=y")
                    .openConnection();
            assertTrue(c.getContentType().startsWith("text/html"));
            // The \A delimiter makes Scanner return the whole response body as a single token.
            assertEquals("1|y|ann", new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        } finally {
            server.stop();
        }
    }

    @Test
    public void readsApplicationData() throws Exception {
        // The value is registered through a static method, so it reaches tp even though the call
        // passes an empty Hashtable.
        TemplateProcessor.addApplicationTemplateData("site", "Zalnoren");
        assertEquals("Zalnoren", tp.getHtml("/app.html", new Hashtable()));
    }

    @Test
    public void rereadsTemplateOnlyAfterTimeout() throws Exception {
        // The file is written to the class-path root so that it resolves as /cache.html.
        Path file = Paths.get(getClass().getResource("/").toURI()).resolve("cache.html");
        Files.write(file, "one".getBytes());
        // With a 500 ms timeout, the second call still returns the cached "one", and only after
        // 600 ms is the file read again.
        tp.setTemplateTimeout(500);
        assertEquals("one", tp.getHtml("/cache.html", new Hashtable()));
        Files.write(file, "two".getBytes());
        assertEquals("one", tp.getHtml("/cache.html", new Hashtable()));
        Thread.sleep(600);
        assertEquals("two", tp.getHtml("/cache.html", new Hashtable()));
    }

    @Test
    public void rendersErrorPageForMissingTemplateAndSyntaxErrors() throws Exception {
        // A missing template yields an HTML error page instead of an exception, showing the path
        // and the IOException.
        String missing = tp.getHtml("/nothere.html", new Hashtable());
        assertTrue(missing.startsWith("<html>") && missing.contains("/nothere.html")
                && missing.contains("java.io.IOException"), missing);
        String noDo = tp.getHtml("/nodo.html", new Hashtable());
        assertTrue(noDo.startsWith("<html>") && noDo.contains("&#39;do&#39;") && !noDo.contains("'do'"), noDo);
        assertTrue(tp.getHtml("/nothen.html", new Hashtable()).contains("&#39;then&#39;"));
        assertTrue(tp.getHtml("/noname.html", new Hashtable()).contains("line 2 "));
    }
}
