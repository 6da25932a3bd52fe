// Stand-in for the host platform: builds a HostMessage element by element
package emds.host;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.util.type.SimpleType;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

public class HostMessageConstructor implements MessageConstructor {
	private final HostNode root;
	private final Deque<HostNode> open = new ArrayDeque<HostNode>();
	private HostMessage message;
	private boolean closed;

	/** starts with the root element open */
	public HostMessageConstructor(QName rootName) {
		root = new HostNode(rootName);
		open.push(root);
	}

	public void setNamespaceContext(NamespaceContext namespaces) throws EpiBaseException {
		check();
	}

	public void createElement(QName name, Object type) throws EpiBaseException {
		check();
		open.push(open.peek().addChild(new HostNode(name)));
	}

	public void closeElement() throws EpiBaseException {
		check();
		open.pop();
	}

	public void addSimpleElement(QName name, Object value) throws EpiBaseException {
		check();
		HostNode n = new HostNode(name);
		n.setText(SimpleType.format(value));
		open.peek().addChild(n);
	}

	/** the message; open elements are closed */
	public Message getMessage() throws EpiBaseException {
		if (closed) {
			throw new ConfigurationException("The message constructor is closed");
		}
		if (message == null) {
			open.clear();
			message = new HostMessage(root);
		}
		return message;
	}

	public void close() {
		closed = true;
	}

	private void check() throws EpiBaseException {
		if (closed) {
			throw new ConfigurationException("The message constructor is closed");
		}
		if (open.isEmpty()) {
			throw new ConfigurationException("The root element " + root.getName() + " is already closed");
		}
	}
}
