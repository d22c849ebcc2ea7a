package ru.cynelin.edo.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The contacts of a participant (XML type КонтактТип); their content is not read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "КонтактТип")
public class ContactType {
}
