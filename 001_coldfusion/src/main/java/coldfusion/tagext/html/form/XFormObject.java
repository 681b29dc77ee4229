package coldfusion.tagext.html.form;

import coldfusion.tagext.html.ajax.HtmlAssembler;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * A form in XML format: the form element with its name, id, action and method, holding a
 * field element (name, tag, required) for each of its fields. A skin (an XSL style sheet in the
 * skins folder next to this class, such as default.xsl) turns it into the HTML the page shows.
 */
public class XFormObject {

    private final StringBuilder xml = new StringBuilder();

    public void addForm(FormTag form) {
        xml.append("<form");
        attribute("name", form.getName());
        attribute("id", form.getName());
        attribute("action", form.action);
        attribute("method", form.method);
        xml.append(">\n");
        addFields(form);
        xml.append("</form>\n");
    }

    private void addFields(Object tag) {
        if (tag instanceof FormField) {
            FormField field = (FormField) tag;
            xml.append("  <field");
            attribute("name", field.getName());
            attribute("tag", field.getType());
            attribute("required", String.valueOf(field.getRequired()));
            xml.append("/>\n");
        } else if (tag instanceof FormParent) {
            List children = ((FormParent) tag).getChildren();
            for (int i = 0; i < children.size(); i++) {
                addFields(children.get(i));
            }
        }
    }

    private void attribute(String name, String value) {
        if (value != null) {
            xml.append(' ').append(name).append("=\"").append(HtmlAssembler.htmlAttributeEncode(value)).append('"');
        }
    }

    /**
     * The HTML of the form through the style sheet of {@code form}'s skin; IOException when the
     * skin does not exist or fails.
     */
    public String compile(FormTag form) throws IOException {
        String skin = form.skin.toLowerCase();
        InputStream xsl = skin.matches("[a-z0-9_-]+") ? XFormObject.class.getResourceAsStream("skins/" + skin + ".xsl") : null;
        if (xsl == null) {
            throw new IOException("No XML skin " + form.skin);
        }
        try (InputStream in = xsl) {
            TransformerFactory factory = TransformerFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            Transformer transformer = factory.newTransformer(new StreamSource(in));
            StringWriter html = new StringWriter();
            transformer.transform(new StreamSource(new StringReader(xml.toString())), new StreamResult(html));
            return html.toString();
        } catch (TransformerException e) {
            throw new IOException(e);
        }
    }

    @Override
    public String toString() {
        return xml.toString();
    }
}
