/*
 * Chooses between two bodies at write time. parse reads either a single Name, which is tested for
 * presence in TemplateInfo, or two Names joined by '=', whose values are tested for equality. It
 * then requires a word matched case-insensitively, parses the then-body, and optionally parses an
 * else-body. write evaluates the condition and writes only the chosen CompoundStatement, and with
 * no else-body a false condition writes nothing.
 */
package nz.co.zalnoren.template;

import java.io.IOException;
import java.io.OutputStream;

class IfStatement extends TemplateStatement {

    /**
     * parse sets exactly one form: flag alone, or left and right together.
     */
    private Name flag, left, right;
    private CompoundStatement thenBranch;
    private CompoundStatement elseBranch;

    public void write(TemplateInfo ti, OutputStream os) throws IOException {
        boolean b = false;

        if (flag != null) {
            b = ti.contains(flag);
        } else {
            Object o1 = ti.getValue(left);
            Object o2 = ti.getValue(right);

            // A null on either side makes the test false, so two missing values never count as
            // equal.
            if (o1 != null && o2 != null) {
                b = o1.equals(o2);
            }
        }

        if (b) {
            thenBranch.write(ti, os);
        } else if (elseBranch != null) {
            elseBranch.write(ti, os);
        }
    }

    void parse(TemplateTokeniser tt, Template t) throws IOException {
        tt.nextToken();
        Name n = new Name();
        n.parse(tt, t);
        // Name.parse leaves the token after the name current, so '=' here marks the two-operand
        // form.
        if (tt.type == '=') {
            left = n;
            tt.nextToken();
            right = new Name();
            right.parse(tt, t);
        } else {
            flag = n;
        }
        if (String.valueOf(tt.text).toLowerCase().equals(strings[1])) {
            tt.nextToken();
            thenBranch = new CompoundStatement();
            // The then-body stops on a terminating word and leaves it current. If that word is
            // strings[0] an else-body follows; otherwise the same token ends the statement.
            thenBranch.parse(tt, t);
            if (String.valueOf(tt.text).toLowerCase().equals(strings[0])) {
                tt.nextToken();
                elseBranch = new CompoundStatement();
                elseBranch.parse(tt, t);
            }
        } else {
            // An unexpected word after the condition aborts parsing with an IOException.
            throw new IOException(strings[2]);
        }
        // Consumes the word that closed the last body.
        tt.nextToken();
    }

    private static final String[] strings;

    static {
        String[] s = new String[3];
        decode("\032to\016\004\013py\0051,ar\037\020g\031\032jn\004\003?P\0218u\015QlM\036ly\006\024qME8;\037\031zWX8k\012\002?\\\007hy\010\005z]", (char) 4, s, 0);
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
                        k = 127;
                        break;
                    case 1:
                        k = 24;
                        break;
                    case 2:
                        k = 28;
                        break;
                    case 3:
                        k = 107;
                        break;
                    case 4:
                        k = 113;
                        break;
                    case 5:
                        k = 31;
                        break;
                    default:
                        k = 57;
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
