package ru.vallera.pos.egais.tools;

import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * An xs:date of EGAIS documents: written as yyyy-MM-dd only (no time, no zone), which the UTM requires;
 * a read value that carries a time keeps only its date.
 */
public class DateNoTimeAdapter extends XmlAdapter<String, XMLGregorianCalendar> {

	private final DatatypeFactory factory;

	public DateNoTimeAdapter() throws DatatypeConfigurationException {
		factory = DatatypeFactory.newInstance();
	}

	@Override
	public XMLGregorianCalendar unmarshal(String value) {
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		return dateOnly(factory.newXMLGregorianCalendar(value.trim()));
	}

	@Override
	public String marshal(XMLGregorianCalendar value) {
		return value == null ? null : dateOnly(value).toXMLFormat();
	}

	private XMLGregorianCalendar dateOnly(XMLGregorianCalendar value) {
		return factory.newXMLGregorianCalendarDate(value.getYear(), value.getMonth(), value.getDay(),
				DatatypeConstants.FIELD_UNDEFINED);
	}
}
