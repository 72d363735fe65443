/*
 * Renders named templates into HTTP responses, streams or strings. The request-based write copies
 * request parameters and any existing session into the data and wraps it in a TemplateInfo. It
 * then delegates to the stream write, which fetches a cached or freshly parsed Template and has it
 * write through a buffer. Parsed templates are cached by name and read again once older than the
 * timeout. Rendering failures are written into the output as an escaped message and stack trace
 * instead of being thrown.
 */
package nz.co.zalnoren.template;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class TemplateProcessor {
    private Hashtable templates = new Hashtable();

    /**
     * Milliseconds a cached template stays valid; with zero or a negative value nearly every call
     * reads it again.
     */
    private long timeout = 10000;

    public void setTemplateTimeout(long value) {
        this.timeout = value;
    }

    public void write(String template, Dictionary data,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException {

        response.setContentType(strings[1]);
        if (data == null) {
            data = new Hashtable();
        }
        // A parameter with one value is stored as a String and one with several as a String[],
        // replacing any caller entry of that name. A key whose values are null is skipped.
        for (Enumeration names = request.getParameterNames(); names
                .hasMoreElements();) {
            String key = (String) names.nextElement();
            String values[] = request.getParameterValues(key);
            if (values == null)
                continue;
            if (values.length == 1)
                data.put(key, values[0]);
            else if (values.length > 1)
                data.put(key, values);
        }
        // getSession(false) never creates a session. An existing one is stored after the
        // parameters, so it replaces a parameter with the same key.
        HttpSession session = request.getSession(false);
        if (session != null)
            data.put(strings[2], session);
        write(template, response.getOutputStream(), new TemplateInfo(data));

    }

    public void write(String template, OutputStream os, Dictionary data) {
        write(template, os, new TemplateInfo(data));
    }

    /**
     * Any exception from loading, parsing or rendering is caught here. Output the template already
     * wrote stays ahead of the error text, and an IOException while writing that text is dropped.
     */
    public void write(String template, OutputStream os, TemplateInfo ti) {
        BufferedOutputStream bos = new BufferedOutputStream(os);
        try {
            getTemplate(template).write(ti, bos);
            bos.close();
        } catch (Exception e) {
            try {
                // String.valueOf turns a null message into the text null; getBytes uses the
                // platform default charset.
                bos.write((strings[5] + escapeHtml(String.valueOf(e.getMessage())) + strings[4]).getBytes());
                StringWriter trace = new StringWriter();
                PrintWriter pw = new PrintWriter(trace);
                e.printStackTrace(pw);
                pw.flush();
                bos.write(escapeHtml(trace.toString()).getBytes());
                bos.write(strings[0].getBytes());
                bos.close();
            } catch (IOException ie) {
            }
        }
    }

    /**
     * Decodes with the platform default charset; rendering errors arrive inside the returned text,
     * since the stream write catches them.
     */
    public String getHtml(String template, Dictionary data) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        write(template, os, data);
        return new String(os.toByteArray());
    }

    /**
     * With the default timeout of 10000, a template read 4000 ms ago comes from the cache, and one
     * read 12000 ms ago is parsed again. Class.getResourceAsStream resolves a name without a
     * leading slash relative to this class's package.
     */
    Template getTemplate(String name) throws IOException {
        Template t = (Template) templates.get(name);
        if (t == null
                || System.currentTimeMillis() - t.readTime > timeout) {
            InputStream resource = getClass().getResourceAsStream(name);
            if (resource == null)
                throw new IOException(strings[6] + name+strings[3]+getClass().getResource(name));

            InputStreamReader isr = new InputStreamReader(resource);
            TemplateTokeniser tt = new TemplateTokeniser(new BufferedReader(
                    isr));
            t = new Template();
            // If parsing fails, the reader is still closed and the cache is left unchanged, so an
            // older entry stays and the next call tries again.
            try {
                t.parse(tt);
            } finally {
                isr.close();
            }
            t.readTime = System.currentTimeMillis();
            templates.put(name, t);
        }
        return t;
    }

    public static int counter;

    /**
     * The object goes into the one static table every TemplateInfo exposes, so existing and later
     * renders all see it.
     */
    public static void addApplicationTemplateData(String name, Object obj) {
        TemplateInfo.addData(name, obj);
    }

    private static String escapeHtml(String s) {
        // Replaces the five HTML-significant characters; for example, a<b&c becomes a&lt;b&amp;c.
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // strings are kept XOR-encoded as length-prefixed chunks spread over two literals
    private static String[] decodeStrings(int count, String first, int firstLength,
            String second, int secondLength, int[] key) {
        // Uses the same scheme as TemplateInfo's decoder: later chunk lengths come from a prefix
        // character, the key restarts at index zero per chunk, and count must match the chunk
        // total.
        String[] result = new String[count];
        int n = 0;
        String[] parts = { first, second };
        int[] lengths = { firstLength, secondLength };
        for (int p = 0; p < parts.length; p++) {
            String s = parts[p];
            int len = lengths[p];
            int pos = 0;
            while (true) {
                char[] cs = s.substring(pos, pos + len).toCharArray();
                for (int i = 0; i < cs.length; i++)
                    cs[i] = (char) (cs[i] ^ key[i % key.length]);
                result[n++] = new String(cs).intern();
                pos += len;
                if (pos >= s.length())
                    break;
                len = s.charAt(pos);
                pos++;
            }
        }
        return result;
    }

    /**
     * Entries serve as the content type, the session key, the text written around the error
     * message and trace, and parts of the missing-template message.
     */
    private static final String strings[] = decodeStrings(7, "X>x|\024cJX>xn\011b\015l\010k#\016r\031><]\011&g/xIn\000?n\007!g$\177\017i\032\013rp2\177\011s\0061gm,\011n-'2Zv\0067<", 24, "nj#a\0128H:g6hX:\000;v;iXR\021?r;m\022cT7p%c\024:[&k#`\0038H}j2m\0028H0m3uX:\034c<\003i\013v\0303v2,\003t\006=pk#\0167Jnri\024\006g:|\012g\0007\"9c\022&\022=w9h\\&", 80,
            new int[] { 82, 2, 87, 12, 102, 6, 116 });
}
