/*
 * Parses a dotted path of identifiers, each optionally followed by a parenthesised number, into a
 * linked chain of Name nodes. parse consumes tokens recursively, one node per segment, and leaves
 * the first token after the path current for the caller. The accessors let other code walk the
 * chain starting from the first segment.
 */
package nz.co.zalnoren.template;

import java.io.IOException;

class Name {

    private String identifier;
    private Name next;
    /**
     * A value of -1 means no index was given for this segment.
     */
    private int index = -1;

    void parse(TemplateTokeniser tt, Template t) throws IOException {
        // Only tokens of type -3 are accepted as identifiers, and the error message includes the
        // tokeniser's line number.
        if (tt.type != -3) {
            throw new IOException(strings[1] + tt.lineNumber() + strings[0]);
        }

        identifier = tt.text;
        tt.nextToken();

        switch (tt.type) {
        case '(':
            tt.nextToken();
            index = tt.number;
            // These two calls skip the number and the token after it, and that token is not
            // checked to be ')'.
            tt.nextToken();
            tt.nextToken();

            // A '.' after the index continues the chain. For example, a(2).b gives node a with
            // index 2 linked to node b.
            if (tt.type == '.') {
                tt.nextToken();

                next = new Name();
                next.parse(tt, t);
            }
            break;

        // Without an index, '.' links straight to the next segment, and any other token ends the
        // path.
        case '.':
            tt.nextToken();

            next = new Name();
            next.parse(tt, t);
            break;
        }
    }

    Name next() {
        return next;
    }

    String identifier() {
        return identifier;
    }

    int index() {
        return index;
    }

    private static final String[] strings;

    static {
        String[] s = new String[2];
        decode(")5`0Je!).c}Na%}?\026G;ku\036h<y?ed[idh.&|Wc!)", (char) 16, s, 0);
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
                        k = 9;
                        break;
                    case 1:
                        k = 90;
                        break;
                    case 2:
                        k = 6;
                        break;
                    case 3:
                        k = 16;
                        break;
                    case 4:
                        k = 62;
                        break;
                    case 5:
                        k = 13;
                        break;
                    default:
                        k = 68;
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
