// Stand-in for the host platform: element node of a message held in memory
package emds.host;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.xml.namespace.QName;

/** Either simple (text, no children) or complex (children); simple values are kept in lexical form. */
public class HostNode implements StructuredNode, Serializable {
	private static final long serialVersionUID = 1L;

	private final QName name;
	private final List<StructuredNode> children = new ArrayList<StructuredNode>();
	private final Map<QName, String> attributes = new LinkedHashMap<QName, String>();
	private String text;

	public HostNode(QName name) {
		this.name = name;
	}

	public QName getName() {
		return name;
	}

	public List<StructuredNode> getChildren() {
		return children;
	}

	/** appends a child */
	public HostNode addChild(HostNode child) {
		children.add(child);
		return child;
	}

	/** the text of a simple element; null for an element with children */
	public String getText() {
		return children.isEmpty() ? (text == null ? "" : text) : null;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Map<QName, String> getAttributes() {
		return attributes;
	}

	public NodeIterator selectChildren(final QName childName) {
		final Iterator<StructuredNode> it = children.iterator();
		return new NodeIterator() {
			private StructuredNode next = advance();

			private StructuredNode advance() {
				while (it.hasNext()) {
					StructuredNode n = it.next();
					if (n.getName().equals(childName)) {
						return n;
					}
				}
				return null;
			}

			public boolean hasNext() {
				return next != null;
			}

			public StructuredNode next() {
				if (next == null) {
					throw new NoSuchElementException(childName.toString());
				}
				StructuredNode n = next;
				next = advance();
				return n;
			}
		};
	}

	/** empty text of a non-string type counts as absent */
	public Object getChildValue(QName childName, SimpleType type, Object defaultValue) throws EpiBaseException {
		NodeIterator it = selectChildren(childName);
		if (!it.hasNext()) {
			return defaultValue;
		}
		String t = it.next().getText();
		if (t == null) {
			throw new TechnicalException("Element " + childName + " has no simple value", false);
		}
		if (t.trim().length() == 0 && type != SimpleTypes.STRING) {
			return defaultValue;
		}
		return (type == null ? SimpleTypes.STRING : type).cast(t);
	}

	@Override
	public String toString() {
		return name + (children.isEmpty() ? "=" + getText() : children.toString());
	}
}
