package ru.cynelin.edo.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The address of a participant (XML type АдресТип); its content is not read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "АдресТип")
public class AddressType {
}
