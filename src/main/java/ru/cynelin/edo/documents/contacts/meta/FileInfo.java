package ru.cynelin.edo.documents.contacts.meta;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A file of a container, by its path inside the container.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FileInfo")
public class FileInfo {
	@XmlAttribute(name = "Path")
	protected String path;

	public void setPath(String value) {
		this.path = value;
	}
}
