package ru.vallera.pos.egais.documents;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *         2.7 Ответ с информацией о контр-агентах
 * 
 * 
 * <p>Java class for ReplyClient complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ReplyClient">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyClient}Clients"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReplyClient", namespace = "http://fsrar.ru/WEGAIS/ReplyClient", propOrder = {
    "clients"
})
public class ReplyClient
{

    // Qualified by the ReplyClient namespace; a Clients element under the ReplyClient_v2 namespace
    // is bound by ReplyClientV2 instead and leaves this field null. A missing Clients element is
    // not rejected on unmarshal without schema validation.
    @XmlElement(name = "Clients", namespace = "http://fsrar.ru/WEGAIS/ReplyClient", required = true)
    protected Clients clients;

    /**
     * Gets the value of the clients property.
     * 
     * @return
     *     possible object is
     *     {@link Clients }
     *     
     */
    public Clients getClients() {
        return clients;
    }

    /**
     * Sets the value of the clients property.
     * 
     * @param value
     *     allowed object is
     *     {@link Clients }
     *     
     */
    public void setClients(Clients value) {
        this.clients = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyClient}Client" maxOccurs="unbounded"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "client"
    })
    public static class Clients
    {

        // Holds OrgInfoEx entries in document order. Field access means JAXB sets this list itself
        // and leaves it null when no Client element appears.
        @XmlElement(name = "Client", namespace = "http://fsrar.ru/WEGAIS/ReplyClient")
        protected List<OrgInfoEx> client;

        /**
         * Gets the value of the client property.
         * 
         * <p>This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the client property.
         * 
         * <p>For example, to add a new item, do as follows:
         * 
         * <pre>
         *    getClient().add(newItem);
         * </pre>
         * 
         * 
         * <p>Objects of the following type(s) are allowed in the list {@link OrgInfoEx }
         * 
         * 
         */
        public List<OrgInfoEx> getClient() {
            // Lazy creation keeps getClient() non-null. The live list is returned, so removing an
            // entry also drops it from the next marshal.
            if (client == null) {
            	client = new ArrayList<>();
            }
            return this.client;
        }

    }

}
