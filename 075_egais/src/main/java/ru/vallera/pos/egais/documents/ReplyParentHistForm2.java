package ru.vallera.pos.egais.documents;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The empty propOrder leaves the three children unordered. JAXB binds the fields directly.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReplyParentHistForm2", namespace = "http://fsrar.ru/WEGAIS/ReplyParentHistForm2", propOrder = {
    
})
public class ReplyParentHistForm2 {

    @XmlElement(name = "InformF2RegId", namespace = "http://fsrar.ru/WEGAIS/ReplyParentHistForm2")
    protected String informF2RegId;
    @XmlElement(name = "HistForm2Date", namespace = "http://fsrar.ru/WEGAIS/ReplyParentHistForm2", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar histForm2Date;
    // ParentHist is optional, so getParentHist returns null when the element is absent. Only the
    // list inside it is guarded against null.
    @XmlElement(name = "ParentHist", namespace = "http://fsrar.ru/WEGAIS/ReplyParentHistForm2")
    protected ParentHist parentHist;

    /**
     * Gets the value of the informF2RegId property.
     *
     */
    public String getInformF2RegId() {
        return informF2RegId;
    }

    /**
     * Sets the value of the informF2RegId property.
     *
     */
    public void setInformF2RegId(String value) {
        this.informF2RegId = value;
    }

    /**
     * Gets the value of the histForm2Date property.
     *
     */
    public XMLGregorianCalendar getHistForm2Date() {
        return histForm2Date;
    }

    /**
     * Sets the value of the histForm2Date property.
     *
     */
    public void setHistForm2Date(XMLGregorianCalendar value) {
        this.histForm2Date = value;
    }

    /**
     * Gets the value of the parentHist property.
     *
     */
    public ParentHist getParentHist() {
        return parentHist;
    }

    /**
     * Sets the value of the parentHist property.
     *
     */
    public void setParentHist(ParentHist value) {
        this.parentHist = value;
    }


    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "step"
    })
    public static class ParentHist {

        // No name is given, so the element is called "step" after the field. Renaming the field
        // changes the XML.
        @XmlElement(namespace = "http://fsrar.ru/WEGAIS/ReplyParentHistForm2")
        protected List<StepBType> step;

        /**
         * Gets the value of the step property.
         *
         */
        public List<StepBType> getStep() {
            // The list is created on first access, so getStep never returns null. With no setter,
            // steps are added to the returned list.
            if (step == null) {
                step = new ArrayList<>();
            }
            return this.step;
        }
    }
}
