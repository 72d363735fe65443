package nz.co.zalnoren.template;

import java.io.IOException;

class Template extends CompoundStatement {

    // when the template was read, in milliseconds
    long readTime;

    void parse(TemplateTokeniser tt) throws IOException {
        parse(tt, this);
    }
}
