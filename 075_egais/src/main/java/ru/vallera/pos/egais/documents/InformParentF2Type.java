/*
 * Binds an entry of the TTNHistoryF2Reg history: a required Identity plus a HistF2 wrapper whose
 * nested class holds the repeated step elements. The outer elements are unordered because
 * propOrder is empty, and HistF2 is an anonymous local type. Callers build the history by adding
 * StepType objects to the list returned by getStep.
 */
package ru.vallera.pos.egais.documents;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InformParentF2Type",  namespace = "http://fsrar.ru/WEGAIS/TTNHistoryF2Reg", propOrder = {

})
public class InformParentF2Type {

    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/TTNHistoryF2Reg", required = true)
    protected String identity;
    @XmlElement(name = "HistF2", namespace = "http://fsrar.ru/WEGAIS/TTNHistoryF2Reg", required = true)
    protected HistF2 histF2;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String value) {
        this.identity = value;
    }

    public HistF2 getHistF2() {
        return histF2;
    }

    public void setHistF2(HistF2 value) {
        this.histF2 = value;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "step"
    })
    public static class HistF2 {

        // With no name given, the element takes the field's name, step, and each list entry
        // becomes one step element.
        @XmlElement(namespace = "http://fsrar.ru/WEGAIS/TTNHistoryF2Reg", required = true)
        protected List<StepType> step;

        // Creates the list on first call and returns the field itself, so added steps go straight
        // into this object; no setter exists.
        public List<StepType> getStep() {
            if (step == null) {
                step = new ArrayList<StepType>();
            }
            return this.step;
        }

    }

}
