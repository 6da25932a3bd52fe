/*
 * Converts field values between JCo and the simple-type model. getType maps a JCo type code to a
 * simple type. convert with a type turns a JCo value into the model value for that type, and
 * convert without a type turns a model value back into a JCo value. Each conversion logs the
 * incoming value at FINEST.
 */
package emds.epi.impl.adapter.sap;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.impl.util.XMLHelper;
import emds.util.Base64Binary;
import emds.util.LocalizedStringRepository;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

public class JCoTypAdapter {

	private static Logger logger = Logger.getLogger("emds.runtime.error");

	public JCoTypAdapter() {
	}

	/** Maps a JCo metadata type code to the matching simple type. */
	public static SimpleType getType(int dataType) {
		// Codes not listed fall back to STRING, so an unknown code never fails here.
		switch (dataType) {
		case 0:
		case 6:
		case 29:
			return SimpleTypes.STRING;
		case 1:
			return SimpleTypes.DATE;
		case 3:
			return SimpleTypes.TIME;
		case 4:
		case 30:
			return SimpleTypes.BASE64BINARY;
		case 7:
			return SimpleTypes.DOUBLE;
		case 8:
		case 9:
		case 10:
			return SimpleTypes.INT;
		case 23:
		case 24:
			return SimpleTypes.DECIMAL;
		default:
			return SimpleTypes.STRING;
		}
			
	}

	public static Object convert(Object data, int type) {
		return convert(data, getType(type));
	}

	public static Object convert(Object data, SimpleType type) {
		
		logger.log(Level.FINEST, "value: {0}", (data != null ? data.toString() : "<null>"));
		
		// Null becomes the empty string whatever the type, rather than null.
		if (data == null) {
			return "";
		}
		if (type == SimpleTypes.DATE) {
			GregorianCalendar calendar = new GregorianCalendar();
			DatatypeFactory factory = SimpleTypes.getFactory();
			// Dates and times must arrive as java.util.Date or the cast throws ClassCastException;
			// the calendar reads them in the default time zone.
			calendar.setTime((Date) data);
			// Calendar months count from zero, hence the +1: a value in March gives MONTH 2 and an
			// XML month of 3. The time zone field is left undefined.
			return factory.newXMLGregorianCalendarDate(calendar
					.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
					calendar.get(Calendar.DAY_OF_MONTH),
					DatatypeConstants.FIELD_UNDEFINED);
		}
		if (type == SimpleTypes.TIME) {
			GregorianCalendar calendar = new GregorianCalendar();
			DatatypeFactory factory = SimpleTypes.getFactory();
			calendar.setTime((Date) data);
			// Only hours, minutes and seconds are kept; milliseconds are dropped and no time zone
			// is set.
			return factory.newXMLGregorianCalendarTime(calendar
					.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
					calendar.get(Calendar.SECOND),
					DatatypeConstants.FIELD_UNDEFINED);
		}
		if (type == SimpleTypes.BASE64BINARY) {
			return new Base64Binary((byte[]) data);
		}
		if (type == SimpleTypes.STRING) {
			// Values typed as STRING, including any under an unknown code, are first turned to
			// text with toString.
			return XMLHelper.getXMLString(data.toString());
		}
		// DOUBLE, INT and DECIMAL values come back unchanged.
		return data;
	}

	/**
	 * Content of none of the handled kinds, including null, is returned as it is.
	 */
	public static Object convert(Object content) throws TechnicalException {

		logger.log(Level.FINEST, "value: {0}", (content != null ? content.toString() : "<null>"));
		
		if (content instanceof XMLGregorianCalendar) {
			XMLGregorianCalendar calendar = (XMLGregorianCalendar) content;
			QName schemaType = calendar.getXMLSchemaType();
			// Dates and times both become java.util.Date. A calendar of any other schema type,
			// such as a dateTime, is rejected with TechnicalException.
			if (schemaType == DatatypeConstants.DATE) {
				return (new Date(calendar.toGregorianCalendar()
						.getTimeInMillis()));
			}
			if (schemaType == DatatypeConstants.TIME) {
				return calendar.toGregorianCalendar().getTime();
			}
			String strValue = calendar.toString();
			String errMsg = LocalizedStringRepository.get("exception.invalid_xmlgregoriancalendar_of_type_{0}_with_value_{1}", new Object[] {schemaType.getLocalPart(), strValue});
			throw new TechnicalException(errMsg, false);
			
		}
		if (content instanceof Base64Binary) {
			Base64Binary data = (Base64Binary) content;
			return data.getContentBytes();
		}
		if (content instanceof String) {
			return XMLHelper.getXMLString((String) content);
		}
		return content;
	}

}
