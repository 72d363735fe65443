package nz.co.zalnoren.template;

import java.io.BufferedReader;
import java.io.IOException;

class TemplateTokeniser {

    // the current token's type: -1 end, -2 number, -3 word, -4 template text, -120 end of a directive, else the char
    int f;

    // true when the current token is template text
    boolean h;

    // the text of the current word or template text, null for other tokens
    String b;

    // the value of the current number
    int d;

    // the template being read
    private BufferedReader in;

    // true between <% and %>
    private boolean directive;

    // the line of the next char, counted from 1
    private int line = 1;

    // the line of the current token
    private int tokenLine = 1;

    TemplateTokeniser(BufferedReader in) {
        this.in = in;
    }

    // the line, counted from 1, of the current token
    int c() {
        return tokenLine;
    }

    // reads the next token, sets f, h, b and d, and returns its type
    int nextToken() throws IOException {
        b = null;
        h = false;
        int ch;
        if (!directive) {
            tokenLine = line;
            StringBuffer sb = new StringBuffer();
            while ((ch = read()) != -1) {
                if (ch == '<' && peek() == '%') {
                    read();
                    directive = true;
                    break;
                }
                sb.append((char) ch);
            }
            if (sb.length() > 0) {
                h = true;
                b = sb.toString();
                return f = -4;
            }
            if (!directive)
                return f = -1;
        }
        do {
            ch = read();
        } while (ch != -1 && Character.isWhitespace((char) ch));
        tokenLine = line;
        if (ch == '%' && peek() == '>') {
            read();
            directive = false;
            return f = -120;
        }
        if (ch == '_' || Character.isLetter((char) ch)) {
            StringBuffer sb = new StringBuffer().append((char) ch);
            while ((ch = peek()) == '_' || Character.isLetterOrDigit((char) ch)) {
                sb.append((char) read());
            }
            b = sb.toString();
            return f = -3;
        }
        if (ch >= '0' && ch <= '9') {
            d = ch - '0';
            while ((ch = peek()) >= '0' && ch <= '9') {
                d = d * 10 + read() - '0';
            }
            return f = -2;
        }
        return f = ch;
    }

    private int read() throws IOException {
        int ch = in.read();
        if (ch == '\n')
            line++;
        return ch;
    }

    private int peek() throws IOException {
        in.mark(1);
        int ch = in.read();
        in.reset();
        return ch;
    }
}
