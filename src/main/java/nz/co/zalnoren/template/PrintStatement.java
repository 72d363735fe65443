/*
 * Reads a Name from the tokeniser when parsed, then writes that name's string value from
 * TemplateInfo, encoded in the platform default charset.
 */
package nz.co.zalnoren.template;

import java.io.IOException;
import java.io.OutputStream;

class PrintStatement extends TemplateStatement {

    private Name name;

    void write(TemplateInfo ti, OutputStream os) throws IOException {
        os.write(ti.getString(name).getBytes());
    }

    void parse(TemplateTokeniser tt, Template t) throws IOException {
        name = new Name();
        name.parse(tt, t);
    }
}
