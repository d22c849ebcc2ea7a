/*
 * Binds the CommonV3 mark-info block as a list of boxpos elements, each a BoxamcType, and
 * InformF2TypeItemBC carries it as its MarkInfo. getBoxpos creates the list on its first call and
 * returns it live, so callers add entries directly.
 */
package ru.vallera.pos.egais.documents;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MarkInfoTypeBC", namespace = "http://fsrar.ru/WEGAIS/CommonV3", propOrder = {
        "boxpos"
})
public class MarkInfoTypeBC {

    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/CommonV3", required = true)
    protected List<BoxamcType> boxpos;

    public List<BoxamcType> getBoxpos() {
        if (boxpos == null) {
            boxpos = new ArrayList<BoxamcType>();
        }
        return this.boxpos;
    }

}
