/*
 * Binds a repeated list of MarkCode text values. The annotations give no namespace, so the JAXB
 * default for this package applies. getMarkCode creates the list lazily and returns it live for
 * callers to fill.
 */
package ru.vallera.pos.egais.documents;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MarkCodeInfoType", propOrder = {
        "markCode"
})
public class MarkCodeInfoType {

    @XmlElement(name = "MarkCode", required = true)
    protected List<String> markCode;

    public List<String> getMarkCode() {
        if (markCode == null) {
            markCode = new ArrayList<String>();
        }
        return this.markCode;
    }

}
