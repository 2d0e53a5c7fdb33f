/*
 * Converts between java.util.Date and XMLGregorianCalendar using one DatatypeFactory that is
 * created when the class loads and shared by every call. A null argument gives a null result in
 * both directions.
 */
package cn.com.solbevel.util;

import cn.com.solbevel.messaging.MessageManager;

import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class DateUtil15 {

	private static DatatypeFactory datatypeFactory = null;

	static {
		try {
			// If creation fails, the error is only logged and the factory field stays null.
			datatypeFactory = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			MessageManager.log("", e);
		}
	}

	public static XMLGregorianCalendar convertDateToXMLGregorianCalendar(
			Date date) {
		if (date == null) {
			return null;
		}
		// A new GregorianCalendar uses the default time zone, so the XML value carries that zone's
		// offset for the same instant.
		GregorianCalendar c = new GregorianCalendar();
		c.setTimeInMillis(date.getTime());
		return datatypeFactory
				.newXMLGregorianCalendar(c);
	}

	public static Date convertXMLGregorianCalendarToDate(
			XMLGregorianCalendar xmlCal) {
		if (xmlCal == null) {
			return null;
		}
		GregorianCalendar calendar = xmlCal.toGregorianCalendar();
		return calendar.getTime();
	}

	public static DatatypeFactory getDatatypeFactory() {
		return datatypeFactory;
	}

	public static void setDatatypeFactory(DatatypeFactory datatypeFactory) {
		DateUtil15.datatypeFactory = datatypeFactory;
	}

}
