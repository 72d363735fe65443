package nz.co.zalnoren.template;

import java.io.BufferedReader;
import java.io.IOException;

class TemplateTokeniser {

    // the current token's type: -1 end, -2 number, -3 word, -4 template text, -120 end of a directive, else the char
    int type;

    // true when the current token is template text
    boolean isText;

    // the text of the current word or template text, null for other tokens
    String text;

    // the value of the current number
    int number;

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
    int lineNumber() {
        return tokenLine;
    }

    // reads the next token, sets type, isText, text and number, and returns its type
    int nextToken() throws IOException {
        text = null;
        isText = false;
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
                isText = true;
                text = sb.toString();
                return type = -4;
            }
            if (!directive)
                return type = -1;
        }
        do {
            ch = read();
        } while (ch != -1 && Character.isWhitespace((char) ch));
        tokenLine = line;
        if (ch == '%' && peek() == '>') {
            read();
            directive = false;
            return type = -120;
        }
        if (ch == '_' || Character.isLetter((char) ch)) {
            StringBuffer sb = new StringBuffer().append((char) ch);
            while ((ch = peek()) == '_' || Character.isLetterOrDigit((char) ch)) {
                sb.append((char) read());
            }
            text = sb.toString();
            return type = -3;
        }
        if (ch >= '0' && ch <= '9') {
            number = ch - '0';
            while ((ch = peek()) >= '0' && ch <= '9') {
                number = number * 10 + read() - '0';
            }
            return type = -2;
        }
        return type = ch;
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
