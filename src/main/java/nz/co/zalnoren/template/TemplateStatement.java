/*
 * Statements are parsed once from a tokeniser into a Template, then written to a stream using
 * TemplateInfo.
 */
package nz.co.zalnoren.template;

import java.io.IOException;
import java.io.OutputStream;

abstract class TemplateStatement {

    abstract void write(TemplateInfo ti, OutputStream os) throws IOException;

    abstract void parse(TemplateTokeniser tt, Template t) throws IOException;
}
