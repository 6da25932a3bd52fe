// Stand-in for the host platform: creates messages
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import javax.xml.namespace.QName;

public interface MessageStore {
	/** a builder of the given type with the root element rootName already open (type: always null here) */
	<T> T getMessageBuilder(QName rootName, Object type, Class<T> builderType, boolean optimizeForMassdata)
			throws EpiBaseException;
}
