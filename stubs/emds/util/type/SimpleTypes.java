// Stand-in for the host platform: the built-in simple types
package emds.util.type;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

public class SimpleTypes {
	public static final SimpleType STRING = new SimpleType("string");
	public static final SimpleType DATE = new SimpleType("date");
	public static final SimpleType TIME = new SimpleType("time");
	public static final SimpleType BASE64BINARY = new SimpleType("base64Binary");
	public static final SimpleType DOUBLE = new SimpleType("double");
	public static final SimpleType INT = new SimpleType("int");
	public static final SimpleType DECIMAL = new SimpleType("decimal");
	public static final SimpleType BOOLEAN = new SimpleType("boolean");

	private static final SimpleType[] ALL = { STRING, DATE, TIME, BASE64BINARY, DOUBLE, INT, DECIMAL, BOOLEAN };

	private static DatatypeFactory factory;

	public static synchronized DatatypeFactory getFactory() {
		if (factory == null) {
			try {
				factory = DatatypeFactory.newInstance();
			} catch (DatatypeConfigurationException e) {
				throw new IllegalStateException(e);
			}
		}
		return factory;
	}

	/** the type with that XML Schema local name ("string", "date", ...), or null */
	public static SimpleType forLocalName(String localName) {
		for (SimpleType t : ALL) {
			if (t.getLocalName().equals(localName)) {
				return t;
			}
		}
		return null;
	}
}
