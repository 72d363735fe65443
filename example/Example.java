import java.util.Hashtable;
import java.util.Vector;

import nz.co.zalnoren.template.TemplateProcessor;

// Renders example/page.html (on the class path as /page.html) and prints the HTML.
public class Example {
    public static void main(String[] args) throws Exception {
        Hashtable data = new Hashtable();
        data.put("title", "Fruit");
        Vector fruit = new Vector();
        fruit.addElement("apple");
        fruit.addElement("pear");
        data.put("fruit", fruit);
        data.put("ripe", Boolean.TRUE);
        System.out.println(new TemplateProcessor().getHtml("/page.html", data));
    }
}
