/*
 * Keeps the tokeniser's current template text when parsed and writes it back unchanged as bytes in
 * the platform default charset.
 */
package nz.co.zalnoren.template;

import java.io.IOException;
import java.io.OutputStream;

class HtmlStatement extends TemplateStatement {

    private String text;

    void write(TemplateInfo ti, OutputStream os) throws IOException {
        os.write(text.getBytes());
    }

    void parse(TemplateTokeniser tt, Template t) throws IOException {
        text = tt.text;
    }
}
