/*
 * Binds one item that pairs a required F2RegId text element with an optional MarkInfo block of box
 * positions, both in the CommonV3 namespace. JAXB reads and writes the fields directly, so the
 * getters and setters serve only Java callers.
 */
package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InformF2TypeItemBC", namespace = "http://fsrar.ru/WEGAIS/CommonV3", propOrder = {"f2RegId", "markInfo"})
public class InformF2TypeItemBC {

    // The annotation records FIRSTSHIPMENT as the element's schema default, yet a newly built
    // object still holds null here until a setter or unmarshalling fills it.
    @XmlElement(name = "F2RegId", namespace = "http://fsrar.ru/WEGAIS/CommonV3", required = true, defaultValue = "FIRSTSHIPMENT")
    protected String f2RegId;
    @XmlElement(name = "MarkInfo", namespace = "http://fsrar.ru/WEGAIS/CommonV3")
    protected MarkInfoTypeBC markInfo;

    public String getF2RegId() {
        return f2RegId;
    }

    public void setF2RegId(String value) {
        this.f2RegId = value;
    }

    public MarkInfoTypeBC getMarkInfo() {
        return markInfo;
    }

    public void setMarkInfo(MarkInfoTypeBC value) {
        this.markInfo = value;
    }

}
