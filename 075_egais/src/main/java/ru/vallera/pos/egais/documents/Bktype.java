/*
 * Wraps a repeated bk string element of the CommonV3 namespace as a list that callers fill through
 * the getter, since there is no setter.
 */
package ru.vallera.pos.egais.documents;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "bktype", namespace = "http://fsrar.ru/WEGAIS/CommonV3", propOrder = {
        "bk"
})
public class Bktype {

    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/CommonV3", required = true)
    protected List<String> bk;

    // Creates the list lazily and returns it live; an empty list marshals to no bk elements at
    // all.
    public List<String> getBk() {
        if (bk == null) {
            bk = new ArrayList();
        }
        return this.bk;
    }

}
