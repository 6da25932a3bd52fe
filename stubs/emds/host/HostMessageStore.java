// Stand-in for the host platform: message store handing out message constructors
package emds.host;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.MessageStore;

import javax.xml.namespace.QName;

public class HostMessageStore implements MessageStore {

	/** builderType: MessageConstructor (or HostMessageConstructor); optimizeForMassdata makes no difference here */
	public <T> T getMessageBuilder(QName rootName, Object type, Class<T> builderType, boolean optimizeForMassdata)
			throws EpiBaseException {
		if (!builderType.isAssignableFrom(HostMessageConstructor.class)) {
			throw new ConfigurationException("Unsupported message builder " + builderType.getName());
		}
		return builderType.cast(new HostMessageConstructor(rootName));
	}
}
