// Stand-in for the host platform: namespace context with a default namespace
package emds.mapping.type;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

public class BasicNamespaceContext implements NamespaceContext {
	private final Map<String, String> prefixToUri = new HashMap<String, String>();

	public BasicNamespaceContext(String defaultNamespaceUri) {
		prefixToUri.put(XMLConstants.DEFAULT_NS_PREFIX, defaultNamespaceUri == null ? "" : defaultNamespaceUri);
		prefixToUri.put(XMLConstants.XML_NS_PREFIX, XMLConstants.XML_NS_URI);
		prefixToUri.put(XMLConstants.XMLNS_ATTRIBUTE, XMLConstants.XMLNS_ATTRIBUTE_NS_URI);
	}

	public String getNamespaceURI(String prefix) {
		if (prefix == null) {
			throw new IllegalArgumentException("prefix is null");
		}
		String uri = prefixToUri.get(prefix);
		return uri != null ? uri : XMLConstants.NULL_NS_URI;
	}

	public String getPrefix(String namespaceURI) {
		Iterator<String> it = getPrefixes(namespaceURI);
		return it.hasNext() ? it.next() : null;
	}

	/**
	 * A null namespaceURI gives an empty iterator here, and so null from getPrefix, where the
	 * NamespaceContext contract calls for IllegalArgumentException from both.
	 */
	public Iterator<String> getPrefixes(String namespaceURI) {
		for (Map.Entry<String, String> e : prefixToUri.entrySet()) {
			if (e.getValue().equals(namespaceURI)) {
				return Collections.singletonList(e.getKey()).iterator();
			}
		}
		return Collections.<String>emptyList().iterator();
	}
}
