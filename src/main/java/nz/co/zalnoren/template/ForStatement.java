/*
 * Repeats its body once for each element of a value looked up by name. parse reads a loop variable
 * and a source Name, expects a closing word, and then lets the inherited CompoundStatement parse
 * fill the body. write binds each element to the loop variable in TemplateInfo, writes the body,
 * and removes the binding afterwards. Arrays, Enumerations and Vectors are iterated, while any
 * other value, including null, writes nothing.
 */
package nz.co.zalnoren.template;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

class ForStatement extends CompoundStatement {

    /**
     * This stays empty if the header check in parse does not match, so the body would then bind
     * elements under the empty name.
     */
    private String variable = "";
    private Name source;

    public void write(TemplateInfo ti, OutputStream os) throws IOException {
        Object o = ti.getValue(source);

        if (o instanceof Object[]) {
            Object[] a = (Object[]) o;

            for (int i = 0; i < a.length; i++) {
                ti.put(variable, a[i]);
                super.write(ti, os);
            }

            // This is called only after the loop, so each element stays bound while the whole body
            // runs for it. An empty array still reaches this call.
            ti.remove(variable);
        } else if (o instanceof Enumeration) {
            // An Enumeration is used up by this loop, so writing again with the same object yields
            // no elements.
            for (Enumeration e = (Enumeration) o; e.hasMoreElements();) {
                ti.put(variable, e.nextElement());
                super.write(ti, os);
            }

            ti.remove(variable);
        } else if (o instanceof Vector) {
            for (Enumeration e = ((Vector) o).elements(); e.hasMoreElements();) {
                ti.put(variable, e.nextElement());
                super.write(ti, os);
            }

            ti.remove(variable);
        }
    }

    protected void parse(TemplateTokeniser tt, Template t) throws IOException {
        // Advances past the opening word that CompoundStatement matched, onto the loop header.
        tt.nextToken();
        if (String.valueOf(tt.text).equals(strings[1])) {
            tt.nextToken();
            variable = tt.text;
            // Two tokens between the variable and the source name are skipped without being
            // checked.
            tt.nextToken();
            tt.nextToken();
            source = new Name();
            source.parse(tt, t);
        }
        // After the header, the current token must equal strings[2] or parsing fails with an
        // IOException. This holds even when the strings[1] check above did not match.
        if (String.valueOf(tt.text).equals(strings[2])) {
            tt.nextToken();
        } else {
            throw new IOException(strings[0]);
        }
        // The inherited parse collects the body until a terminating word, and the final nextToken
        // then consumes that word.
        super.parse(tt, t);
        tt.nextToken();
    }

    private static final String[] strings;

    static {
        String[] s = new String[3];
        decode("C\010GDr1ru\003[_ai;~QO_ai!d\020]U~,<dK\011\027w&u0\006HC3,*`\024JDv-\004u\020JX\002t\036", '0', s, 0);
        strings = s;
    }

    // Splits the data into chunks whose lengths are given by the char before each chunk,
    // XORs every chunk with a 7-value key and stores the results from index n on.
    private static int decode(String string, char delta, String[] s, int n) {
        int N = string.length();
        int off = -1;
        while (true) {
            off++;
            char[] c = string.substring(off, off + delta).toCharArray();
            int i = 0;
            do {
                int k;
                switch (i % 7) {
                    case 0:
                        k = 16;
                        break;
                    case 1:
                        k = 113;
                        break;
                    case 2:
                        k = 41;
                        break;
                    case 3:
                        k = 48;
                        break;
                    case 4:
                        k = 19;
                        break;
                    case 5:
                        k = 73;
                        break;
                    default:
                        k = 82;
                        break;
                }
                c[i] ^= k;
                i++;
            } while (i < c.length);
            s[n++] = new String(c).intern();
            if ((off += delta) >= N) {
                return n;
            }
            delta = string.charAt(off);
        }
    }
}
