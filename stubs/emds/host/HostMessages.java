// Stand-in for the host platform: messages from and to XML text
package emds.host;

import emds.epi.decl.server.message.Message;
import emds.mapping.data.StructuredNode;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.namespace.QName;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class HostMessages {

	/** a message from XML text (an element with child elements is complex, else simple); IllegalArgumentException if not well-formed */
	public static Message parse(String xml) {
		Element root;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			root = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid message XML: " + e.getMessage(), e);
		}
		return new HostMessage(toNode(root));
	}

	private static HostNode toNode(Element e) {
		HostNode n = new HostNode(qname(e));
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr a = (Attr) attrs.item(i);
			if (!XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI())) {
				n.getAttributes().put(qname(a), a.getValue());
			}
		}
		boolean complex = false;
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element) {
				complex = true;
				n.addChild(toNode((Element) c));
			}
		}
		if (!complex) {
			n.setText(e.getTextContent());
		}
		return n;
	}

	private static QName qname(Node n) {
		String ns = n.getNamespaceURI();
		String local = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
		return new QName(ns == null ? "" : ns, local);
	}

	/** the message as indented XML text (namespaces as default namespace declarations) */
	public static String print(Message message) {
		StructuredNode root;
		if (message instanceof HostMessage) {
			root = ((HostMessage) message).getRoot();
		} else {
			throw new IllegalArgumentException("Not a host message: " + message);
		}
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		print(b, root, null, 0);
		return b.toString();
	}

	private static void print(StringBuilder b, StructuredNode n, String parentNs, int depth) {
		for (int i = 0; i < depth; i++) {
			b.append("  ");
		}
		QName name = n.getName();
		b.append('<').append(name.getLocalPart());
		if (!name.getNamespaceURI().equals(parentNs == null ? "" : parentNs)) {
			b.append(" xmlns=\"").append(escape(name.getNamespaceURI(), true)).append('"');
		}
		if (n instanceof HostNode) {
			Map<String, String> prefixes = new HashMap<String, String>();
			for (Map.Entry<QName, String> a : ((HostNode) n).getAttributes().entrySet()) {
				String ans = a.getKey().getNamespaceURI();
				String prefix = "";
				if (ans.length() > 0) {
					prefix = prefixes.get(ans);
					if (prefix == null) {
						prefix = "ns" + (prefixes.size() + 1);
						prefixes.put(ans, prefix);
						b.append(" xmlns:").append(prefix).append("=\"").append(escape(ans, true)).append('"');
					}
					prefix += ":";
				}
				b.append(' ').append(prefix).append(a.getKey().getLocalPart()).append("=\"")
						.append(escape(a.getValue(), true)).append('"');
			}
		}
		String text = n.getText();
		if (text != null) {
			if (text.length() == 0) {
				b.append("/>\n");
			} else {
				b.append('>').append(escape(text, false)).append("</").append(name.getLocalPart()).append(">\n");
			}
			return;
		}
		b.append(">\n");
		for (StructuredNode c : n.getChildren()) {
			print(b, c, name.getNamespaceURI(), depth + 1);
		}
		for (int i = 0; i < depth; i++) {
			b.append("  ");
		}
		b.append("</").append(name.getLocalPart()).append(">\n");
	}

	private static String escape(String s, boolean attribute) {
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<':
				b.append("&lt;");
				break;
			case '>':
				b.append("&gt;");
				break;
			case '&':
				b.append("&amp;");
				break;
			case '"':
				b.append(attribute ? "&quot;" : "\"");
				break;
			case '\r':
				b.append("&#13;");
				break;
			case '\n':
			case '\t':
				b.append(attribute ? "&#" + (int) c + ";" : String.valueOf(c));
				break;
			default:
				b.append(c);
			}
		}
		return b.toString();
	}
}
