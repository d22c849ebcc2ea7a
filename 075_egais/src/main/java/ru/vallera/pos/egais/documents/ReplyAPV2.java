package ru.vallera.pos.egais.documents;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *                 2.4. Ответ с информацией по алкогольной продукции    
 * 
 *               <p>Java class for ReplyAP_v2 complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained
 * within this class.
 * 
 * <pre>
 * &lt;complexType name="ReplyAP_v2">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyAP_v2}Products"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReplyAP_v2", namespace = "http://fsrar.ru/WEGAIS/ReplyAP_v2", propOrder = {
    "products"
})
public class ReplyAPV2
{

    // Qualified by the ReplyAP_v2 namespace, not ReplyAP, so a Products element from the ReplyAP
    // namespace is not bound here and the field stays null. required = true is not enforced on
    // unmarshal without schema validation.
    @XmlElement(name = "Products", namespace = "http://fsrar.ru/WEGAIS/ReplyAP_v2", required = true)
    protected Products products;

    /**
     * Gets the value of the products property.
     * 
     * @return
     *     possible object is
     *     {@link Products }
     *     
     */
    public Products getProducts() {
        return products;
    }

    /**
     * Sets the value of the products property.
     * 
     * @param value
     *     allowed object is
     *     {@link Products }
     *     
     */
    public void setProducts(Products value) {
        this.products = value;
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
     *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyAP_v2}Product" maxOccurs="unbounded"/>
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
        "product"
    })
    public static class Products
    {

        // Holds ProductInfoReplyV2 entries, not the ProductInfo type used by ReplyAP, so product
        // lists from the two replies cannot be mixed. Entries are kept in document order; the
        // field stays null when no Product was read.
        @XmlElement(name = "Product", namespace = "http://fsrar.ru/WEGAIS/ReplyAP_v2")
        protected List<ProductInfoReplyV2> product;

        /**
         * Gets the value of the product property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the product property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getProduct().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link ProductInfoReplyV2 }
         * 
         * 
         */
        public List<ProductInfoReplyV2> getProduct() {
            // Lazy creation means getProduct() never returns null. The returned list is the stored
            // one, so additions change what is marshalled.
            if (product == null) {
            	product = new ArrayList<>();
            }
            return this.product;
        }

    }

}
