/*
 * Binds the root Documents element. JAXB writes Owner first, then Document, as propOrder sets,
 * with Version as an attribute on the root. Owner is an anonymous nested type holding one FSRAR_ID
 * element, and the document is a DocBody whose non-null field names the kind carried.
 */
package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Documents (http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01): the envelope of every document exchanged with the UTM: the owner (FSRAR id) and one document.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"owner", "document"})
@XmlRootElement(name = "Documents", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
public class Documents {

	@XmlElement(name = "Owner", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01", required = true)
	protected Documents.Owner owner;

	@XmlElement(name = "Document", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01", required = true)
	protected DocBody document;

	// Optional: a null version writes no Version attribute, and an input document without one
	// leaves the field null.
	@XmlAttribute(name = "Version")
	protected String version;

	public Documents.Owner getOwner() {
		return owner;
	}

	public void setOwner(Documents.Owner value) {
		this.owner = value;
	}

	public DocBody getDocument() {
		return document;
	}

	public void setDocument(DocBody value) {
		this.document = value;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String value) {
		this.version = value;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {"fsrarid"})
	public static class Owner {

		// The element name FSRAR_ID comes from the annotation; the getter spelling getFSRARID
		// plays no part in the XML.
		@XmlElement(name = "FSRAR_ID", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01", required = true)
		protected String fsrarid;

		public String getFSRARID() {
			return fsrarid;
		}

		public void setFSRARID(String value) {
			this.fsrarid = value;
		}
	}
}
