package emds.util;

/**
 * Converts between SAP names and XML element names. SAP names of namespaced objects hold
 * <code>/</code> (e.g. <code>/ABC/Z_FUNC</code>), which an XML name cannot; the XML name writes
 * it as <code>_-</code>.
 */
public class RfcNameAdapter {

	private static final String SAP_NAMESPACE_SEPARATOR = "/";
	private static final String XML_NAMESPACE_SEPARATOR = "_-";

	/** SAP name to XML element name. */
	public static String makeXMLName(String sapName) {
		// For example, "/ZNS/RFC_EMPTY" becomes "_-ZNS_-RFC_EMPTY".
		return sapName.replace(SAP_NAMESPACE_SEPARATOR, XML_NAMESPACE_SEPARATOR);
	}

	/** XML element name to SAP name; the inverse of {@link #makeXMLName(String)}. */
	public static String makeSapName(String xmlName) {
		// The round trip is exact only for SAP names that hold no "_-" of their own.
		return xmlName.replace(XML_NAMESPACE_SEPARATOR, SAP_NAMESPACE_SEPARATOR);
	}
}
