// Stand-in for the host platform: built-in XML Schema simple type
package emds.util.type;

import emds.epi.decl.exceptions.TechnicalException;
import emds.util.Base64Binary;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.math.BigDecimal;

import javax.xml.datatype.XMLGregorianCalendar;

/** One instance per type (see SimpleTypes); compared by identity. */
public final class SimpleType implements Serializable {
	private static final long serialVersionUID = 1L;

	/** local name of the XML Schema type, e.g. "string" */
	private final String localName;

	SimpleType(String localName) {
		this.localName = localName;
	}

	/** the schema type as written in a schema whose prefix for XML Schema is "xsd" */
	public String getTypename() {
		return "xsd:" + localName;
	}

	public String getLocalName() {
		return localName;
	}

	/** lexical form → value: String, XMLGregorianCalendar (date/time), Base64Binary, Integer, Double, BigDecimal, Boolean */
	public Object cast(String lexical) throws TechnicalException {
		if (lexical == null) {
			return null;
		}
		String s = this == SimpleTypes.STRING ? lexical : lexical.trim();
		try {
			if (this == SimpleTypes.STRING) {
				return s;
			} else if (this == SimpleTypes.DATE) {
				XMLGregorianCalendar c = SimpleTypes.getFactory().newXMLGregorianCalendar(s);
				return SimpleTypes.getFactory().newXMLGregorianCalendarDate(c.getYear(), c.getMonth(), c.getDay(),
						c.getTimezone());
			} else if (this == SimpleTypes.TIME) {
				XMLGregorianCalendar c = SimpleTypes.getFactory().newXMLGregorianCalendar(s);
				return SimpleTypes.getFactory().newXMLGregorianCalendarTime(c.getHour(), c.getMinute(),
						c.getSecond(), c.getMillisecond(), c.getTimezone());
			} else if (this == SimpleTypes.BASE64BINARY) {
				return Base64Binary.fromLexical(s);
			} else if (this == SimpleTypes.DOUBLE) {
				return Double.valueOf(s);
			} else if (this == SimpleTypes.INT) {
				return Integer.valueOf(s);
			} else if (this == SimpleTypes.DECIMAL) {
				return new BigDecimal(s);
			} else if (this == SimpleTypes.BOOLEAN) {
				if ("true".equals(s) || "1".equals(s)) {
					return Boolean.TRUE;
				}
				if ("false".equals(s) || "0".equals(s)) {
					return Boolean.FALSE;
				}
				throw new IllegalArgumentException("not a boolean");
			}
		} catch (IllegalArgumentException e) {
			throw new TechnicalException("Invalid value '" + lexical + "' for type " + getTypename(), e, false);
		}
		return s;
	}

	/** value → lexical form (inverse of cast; other objects by toString) */
	public static String format(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof XMLGregorianCalendar) {
			return ((XMLGregorianCalendar) value).toXMLFormat();
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		return value.toString();
	}

	private Object readResolve() throws ObjectStreamException {
		SimpleType t = SimpleTypes.forLocalName(localName);
		return t != null ? t : this;
	}

	@Override
	public String toString() {
		return getTypename();
	}
}
