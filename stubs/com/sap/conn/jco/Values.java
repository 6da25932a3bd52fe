// Stand-in for the SAP Java Connector API: conversion of field values to and from the JCo types
package com.sap.conn.jco;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javax.xml.datatype.XMLGregorianCalendar;

import sapsystem.FieldDef;

/** Java classes: CHAR/NUM/STRING String, DATE/TIME Date, BYTE/XSTRING byte[], FLOAT Double, INT* Integer, BCD/DECF* BigDecimal. */
final class Values {

	private Values() {
	}

	/** Initial value of a simple field, or its default value. */
	static Object fresh(FieldDef f) {
		return f.getDefaultValue() == null ? initial(f) : convert(f, f.getDefaultValue());
	}

	static Object initial(FieldDef f) {
		switch (f.getType()) {
		case 0:
		case 29:
			return "";
		case 6:
			return pad("", f.getLength());
		case 7:
			return Double.valueOf(0);
		case 8:
		case 9:
		case 10:
			return Integer.valueOf(0);
		case 2:
			return BigDecimal.ZERO.setScale(f.getDecimals());
		case 23:
		case 24:
			return BigDecimal.ZERO;
		default:
			return null;
		}
	}

	static Object convert(FieldDef f, Object v) {
		if (v == null) {
			return initial(f);
		}
		int type = f.getType();
		int length = f.getLength();
		try {
			switch (type) {
			case 0:
			case 29: {
				String s = stripTrailing(v instanceof Date || v instanceof byte[] ? text(f, v) : v.toString());
				return type == 0 && length > 0 && s.length() > length ? s.substring(0, length) : s;
			}
			case 6: {
				String s = v instanceof Number ? new BigDecimal(v.toString()).toBigInteger().toString() : v.toString().trim();
				if (!s.matches("\\d*") || (length > 0 && s.length() > length)) {
					throw new NumberFormatException(s);
				}
				return pad(s, length);
			}
			case 1:
			case 3:
				return date(type, v);
			case 4:
			case 30: {
				byte[] b = v instanceof byte[] ? ((byte[]) v).clone() : hex(v.toString().trim());
				return type == 4 && length > 0 ? Arrays.copyOf(b, length) : b;
			}
			case 7:
				return Double.valueOf(v instanceof Number ? ((Number) v).doubleValue() : number(v).doubleValue());
			case 8:
			case 9:
			case 10:
				return Integer.valueOf(v instanceof Number ? ((Number) v).intValue() : number(v).intValueExact());
			case 2:
				return number(v).setScale(f.getDecimals(), RoundingMode.HALF_UP);
			case 23:
			case 24:
				return number(v);
			default:
				return v;
			}
		} catch (RuntimeException e) {
			throw conversion(f, v, e);
		} catch (ParseException e) {
			throw conversion(f, v, e);
		}
	}

	/** Text of a value: no trailing blanks, "" for null. */
	static String text(FieldDef f, Object v) {
		if (v == null) {
			return "";
		}
		if (v instanceof String) {
			return stripTrailing((String) v);
		}
		if (v instanceof Date) {
			return new SimpleDateFormat(f.getType() == 3 ? "HH:mm:ss" : "yyyy-MM-dd").format((Date) v);
		}
		if (v instanceof byte[]) {
			StringBuilder sb = new StringBuilder();
			for (byte b : (byte[]) v) {
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		}
		return v.toString();
	}

	static long toLong(FieldDef f, Object v) {
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		String s = text(f, v).trim();
		try {
			return s.length() == 0 ? 0 : new BigDecimal(s).longValueExact();
		} catch (RuntimeException e) {
			throw conversion(f, v, e);
		}
	}

	/** Copy of a simple value (dates and byte arrays are mutable). */
	static Object copy(Object v) {
		if (v instanceof Date) {
			return new Date(((Date) v).getTime());
		}
		if (v instanceof byte[]) {
			return ((byte[]) v).clone();
		}
		return v;
	}

	/**
	 * Every conversion failure here is a plain JCoRuntimeException with key JCO_ERROR_CONVERSION,
	 * unlike JCo, which throws its ConversionException subclass of JCoRuntimeException. Code that
	 * catches ConversionException by type will therefore not catch these.
	 */
	private static JCoRuntimeException conversion(FieldDef f, Object v, Exception cause) {
		return new JCoRuntimeException(101, "JCO_ERROR_CONVERSION", "Cannot convert '" + v + "' to the "
				+ FieldDef.typeName(f.getType()) + " field " + f.getName(), cause);
	}

	private static BigDecimal number(Object v) {
		String s = v.toString().trim();
		return s.length() == 0 ? BigDecimal.ZERO : new BigDecimal(s);
	}

	private static Date date(int type, Object v) throws ParseException {
		if (v instanceof Date) {
			return new Date(((Date) v).getTime());
		}
		if (v instanceof Calendar) {
			return ((Calendar) v).getTime();
		}
		if (v instanceof XMLGregorianCalendar) {
			return ((XMLGregorianCalendar) v).toGregorianCalendar().getTime();
		}
		String s = v.toString().trim();
		if (s.length() == 0 || (type == 1 && s.matches("0+"))) {
			return null;
		}
		String pattern;
		if (type == 1) {
			pattern = s.matches("\\d{8}") ? "yyyyMMdd" : "yyyy-MM-dd";
		} else {
			pattern = s.matches("\\d{6}") ? "HHmmss" : "HH:mm:ss";
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		return format.parse(s);
	}

	private static byte[] hex(String s) {
		if (s.length() % 2 != 0) {
			throw new NumberFormatException("odd number of hex digits");
		}
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	private static String pad(String digits, int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = digits.length(); i < length; i++) {
			sb.append('0');
		}
		return sb.append(digits).toString();
	}

	private static String stripTrailing(String s) {
		int end = s.length();
		while (end > 0 && s.charAt(end - 1) == ' ') {
			end--;
		}
		return s.substring(0, end);
	}
}
