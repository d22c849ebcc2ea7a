/*
 * Binds the ActChargeOn form of MarkCodeInfoType, with the same XML type name and repeated
 * MarkCode strings, told apart from that class only by namespace. The list is created on the first
 * getMarkCode call and returned live, with no setter.
 */
package ru.vallera.pos.egais.documents;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MarkCodeInfoType",  namespace = "http://fsrar.ru/WEGAIS/ActChargeOn", propOrder = {
        "markCode"
})
public class MarkCodeInfoType2 {

    @XmlElement(name = "MarkCode", namespace = "http://fsrar.ru/WEGAIS/ActChargeOn", required = true)
    protected List<String> markCode;

    public List<String> getMarkCode() {
        if (markCode == null) {
            markCode = new ArrayList<String>();
        }
        return this.markCode;
    }

}
