package coldfusion.xml;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * A list of DOM nodes, such as the children of an XML element.
 */
public class XmlNodeList {
    private final List<Node> nodes;

    public XmlNodeList(List<Node> nodes) {
        this.nodes = new ArrayList<Node>(nodes);
    }

    public List<Node> getNodesList() {
        return nodes;
    }

    /**
     * Removes the node at {@code index} from the list and from its parent.
     */
    public void remove(int index) {
        Node n = nodes.remove(index);
        if (n.getParentNode() != null)
            n.getParentNode().removeChild(n);
    }

    /**
     * The nodes written as XML.
     */
    @Override
    public String toString() {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            for (Node n : nodes)
                t.transform(new DOMSource(n), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
