// Stand-in for the host platform: a message (structured content)
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.Serializable;

public interface Message extends Serializable {
	/** the content in the given form (StructuredValue) */
	<T> T getContent(Class<T> type) throws EpiBaseException;

	String getMessageID();
}
