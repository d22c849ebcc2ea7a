/*
 * Models the Description element of a card: a Date attribute plus an optional AdditionalData block
 * with any number of name/value pairs. The outer fields have both getters and setters, so the
 * class serves reading and building, while the pairs can only be filled through their setters.
 */
package ru.cynelin.edo.documents.contacts.card;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The description of a document in the operator's card: its date and additional parameters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Description", propOrder = {"additionalData"})
public class Description {
	@XmlElement(name = "AdditionalData")
	protected Description.AdditionalData additionalData;
	// The date is kept as text, and the class applies no format, so the caller's string is written
	// unchanged.
	@XmlAttribute(name = "Date")
	protected String date;

	public Description.AdditionalData getAdditionalData() {
		return additionalData;
	}

	public void setAdditionalData(Description.AdditionalData value) {
		this.additionalData = value;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String value) {
		this.date = value;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {"additionalParameter"})
	public static class AdditionalData {
		@XmlElement(name = "AdditionalParameter")
		protected List<Description.AdditionalData.AdditionalParameter> additionalParameter;

		// The list is created on the first call and returned live, so callers add parameters to it
		// directly. If none are added, no AdditionalParameter elements are written.
		public List<Description.AdditionalData.AdditionalParameter> getAdditionalParameter() {
			if (additionalParameter == null) {
				additionalParameter = new ArrayList<>();
			}
			return additionalParameter;
		}

		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "")
		public static class AdditionalParameter {
			@XmlAttribute(name = "Name")
			protected String name;
			@XmlAttribute(name = "Value")
			protected String value;

			public void setName(String value) {
				this.name = value;
			}

			public void setValue(String value) {
				this.value = value;
			}
		}
	}
}
