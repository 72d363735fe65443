/*
 * Holds an ordered list of child template statements. parse builds the list by reading tokens
 * until input ends or one of three terminating words appears, and write replays it by writing each
 * child in turn to the same stream. When parse stops on a terminating word it leaves that token
 * current, so an enclosing statement such as ForStatement or IfStatement can check which word
 * ended the block and consume it. The comparison words are held in strings, which the static block
 * fills once through decode.
 */
package nz.co.zalnoren.template;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

class CompoundStatement extends TemplateStatement {

    /**
     * Children are kept in source order, and write relies on that order to reproduce the template
     * output.
     */
    protected Vector stmts = new Vector();

    protected void write(TemplateInfo ti, OutputStream os)
            throws IOException {
        for (Enumeration e = stmts.elements(); e.hasMoreElements();) {
            ((TemplateStatement) e.nextElement()).write(ti, os);
        }
    }

    protected void parse(TemplateTokeniser tt, Template t)
            throws IOException {
        while (true) {
            switch (tt.nextToken()) {
            // End of input ends the block without an error, so an unclosed block simply stops
            // here.
            case -1:
                return;

            // Tokens of this type are skipped without producing a statement.
            case -120:
                continue;

            default:
                if (tt.isText) {
                    HtmlStatement hs = new HtmlStatement();
                    hs.parse(tt, t);
                    stmts.addElement(hs);
                } else if (tt.type == '=') {
                    PrintStatement ps = new PrintStatement();
                    tt.nextToken();
                    ps.parse(tt, t);
                    stmts.addElement(ps);
                } else if (String.valueOf(tt.text).equals(strings[1])){
                    ForStatement fs = new ForStatement();
                    fs.parse(tt, t);
                    stmts.addElement(fs);
                } else if (String.valueOf(tt.text).equals(strings[3])){
                    IfStatement is = new IfStatement();
                    is.parse(tt, t);
                    stmts.addElement(is);
                } else if (String.valueOf(tt.text).equals(strings[0])){
                    return;
                } else if (String.valueOf(tt.text).equals(strings[4])){
                    return;
                } else if (String.valueOf(tt.text).equals(strings[2])){
                    return;
                }
                // Any other non-text token that matches none of the words is dropped, and scanning
                // goes on.
                continue;
            }
        }
    }

    private static final String[] strings;

    static {
        String[] s = new String[5];
        // The count returned by the first call is the next free slot, so the second call appends
        // after it and the five slots fill in order.
        int n = decode("\007}=0\003\005}!\004\006~ 0\002\012t", (char) 4, s, 0);
        decode("\005{", (char) 2, s, n);
        strings = s;
    }

    // Splits the data into chunks whose lengths are given by the char before each chunk,
    // XORs every chunk with a 7-value key and stores the results from index n on.
    private static int decode(String string, char delta, String[] s, int n) {
        int N = string.length();
        int off = -1;
        while (true) {
            off++;
            // The first chunk's length is the delta argument. After that, delta is read from the
            // char just before each chunk, and the increment above moves off past that char.
            char[] c = string.substring(off, off + delta).toCharArray();
            int i = 0;
            do {
                int k;
                switch (i % 7) {
                    case 0:
                        k = 99;
                        break;
                    case 1:
                        k = 18;
                        break;
                    case 2:
                        k = 83;
                        break;
                    case 3:
                        k = 85;
                        break;
                    case 4:
                        k = 99;
                        break;
                    case 5:
                        k = 35;
                        break;
                    default:
                        k = 51;
                        break;
                }
                c[i] ^= k;
                i++;
            } while (i < c.length);
            s[n++] = new String(c).intern();
            // Decoding stops once the offset reaches the end of the data. A length char that
            // points past the end would make substring throw StringIndexOutOfBoundsException.
            if ((off += delta) >= N) {
                return n;
            }
            delta = string.charAt(off);
        }
    }
}
