// Stand-in for the host platform: message held in memory (a tree of HostNodes)
package emds.host;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.Message;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredValue;

import java.util.UUID;

public class HostMessage implements Message {
	private static final long serialVersionUID = 1L;

	private final String messageID = "MSG-" + UUID.randomUUID();
	private final HostNode root;

	public HostMessage(HostNode root) {
		this.root = root;
	}

	public String getMessageID() {
		return messageID;
	}

	public HostNode getRoot() {
		return root;
	}

	/** StructuredValue: a view on the tree, released by close(); String: the XML text */
	public <T> T getContent(Class<T> type) throws EpiBaseException {
		if (type == StructuredValue.class) {
			return type.cast(new StructuredValue() {
				private boolean closed;

				public StructuredNode getRoot() throws EpiBaseException {
					if (closed) {
						throw new ConfigurationException("The content of message " + messageID + " was closed");
					}
					return root;
				}

				public void close() {
					closed = true;
				}
			});
		}
		if (type == String.class) {
			return type.cast(HostMessages.print(this));
		}
		throw new ConfigurationException("Unsupported content type " + type.getName());
	}

	@Override
	public String toString() {
		return messageID + " " + root.getName();
	}
}
