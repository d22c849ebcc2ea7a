package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for SenderInfo complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * 
 * <complexType name="SenderInfo">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <all>
 *         <element name="FSRAR_ID" type="{http://www.w3.org/2001/XMLSchema}string" namespace="http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01"/>
 *       </all>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SenderInfo", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01", propOrder = {})
public class SenderInfo {

    // This is the single required element, FSRAR_ID, in the WB_DOC_SINGLE_01 namespace. If fsrarid
    // is null, the element is omitted on marshal rather than rejected.
    @XmlElement(name = "FSRAR_ID", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01", required = true)
    protected String fsrarid;

    /**
     * Gets the value of the fsrarid property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getFSRARID() {
        return fsrarid;
    }

    /**
     * Sets the value of the fsrarid property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setFSRARID(String value) {
        this.fsrarid = value;
    }

}
