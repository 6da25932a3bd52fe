// Stand-in for the host platform: factories of the XML libraries
package emds.util;

import javax.xml.stream.XMLOutputFactory;

public class OrchestraFactoryLoader {

	public static XMLOutputFactory newXMLOutputFactory() {
		return XMLOutputFactory.newInstance();
	}
}
