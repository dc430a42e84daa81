package com.trustednetworktech.common.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * Date helpers: clearing calendar fields and XSD dateTime text.
 */
public final class DateUtil {

	private static final DatatypeFactory DATATYPE_FACTORY;

	static {
		try {
			// Created once, because the lookup can be costly. A failure here fails loading of the
			// class.
			DATATYPE_FACTORY = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private DateUtil() {
	}

	/**
	 * @param date   The date to copy
	 * @param fields Calendar fields to clear, e.g. Calendar.MINUTE
	 * @return A copy of the date, in the default time zone, with the fields set to their minimum
	 */
	public static Date clearDateFields(Date date, int... fields) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		for (int field : fields) {
			// Fields are cleared in the order given. Example: MINUTE, SECOND and MILLISECOND give
			// the start of the date's hour.
			calendar.set(field, calendar.getActualMinimum(field));
		}
		return calendar.getTime();
	}

	/**
	 * @return XSD dateTime text with the default time zone's offset, e.g. 2026-12-12T06:46:21.123Z
	 */
	public static String toXsdDateTimeType(Date date) {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		return DATATYPE_FACTORY.newXMLGregorianCalendar(calendar).toXMLFormat();
	}

	/**
	 * @return The date that XSD dateTime text stands for; text without an offset is read in the
	 * default time zone
	 */
	public static Date parseXsdDateTimeType(String xsdDateTime) {
		// The result is a Date, so any precision below milliseconds is dropped.
		return DATATYPE_FACTORY.newXMLGregorianCalendar(xsdDateTime).toGregorianCalendar().getTime();
	}
}
