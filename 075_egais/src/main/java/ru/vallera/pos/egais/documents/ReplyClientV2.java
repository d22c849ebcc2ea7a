package ru.vallera.pos.egais.documents;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *               2.2 Ответ с информацией об организациях
 *                
 * 
 * <p>Java class for ReplyClient_v2 complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained
 * within this class.
 * 
 * <pre>
 * &lt;complexType name="ReplyClient_v2">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyClient_v2}Clients"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReplyClient_v2", namespace = "http://fsrar.ru/WEGAIS/ReplyClient_v2", propOrder = {
    "clients"
})
public class ReplyClientV2
{

    // Qualified by the ReplyClient_v2 namespace. The XML type name is ReplyClient_v2 while the
    // Java class is ReplyClientV2; with field access the bound names come from the annotations,
    // not from Java names. An absent Clients element leaves this field null rather than failing.
    @XmlElement(name = "Clients", namespace = "http://fsrar.ru/WEGAIS/ReplyClient_v2", required = true)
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
     * <p>The following schema fragment specifies the expected content contained
     * within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyClient_v2}Client" maxOccurs="unbounded"/>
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

        // Entries are OrgInfoExV2, not the OrgInfoEx of ReplyClient, so client lists from the two
        // replies are not interchangeable. The field is null until a Client element is read or
        // getClient() is called.
        @XmlElement(name = "Client", namespace = "http://fsrar.ru/WEGAIS/ReplyClient_v2")
        protected List<OrgInfoExV2> client;

        /**
         * Gets the value of the client property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the client property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getClient().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link OrgInfoExV2 }
         * 
         * 
         */
        public List<OrgInfoExV2> getClient() {
            // The first call stores a new empty list, so every later call returns that same
            // instance and changes made to it persist.
            if (client == null) {
            	client = new ArrayList<>();
            }
            return this.client;
        }

    }

}
