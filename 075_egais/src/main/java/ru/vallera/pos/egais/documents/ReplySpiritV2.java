package ru.vallera.pos.egais.documents;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ReplySpirit_v2 complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * 
 * <complexType name="ReplySpirit_v2">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="Products" namespace="http://fsrar.ru/WEGAIS/ReplySpirit_v2">
 *           <complexType>
 *             <complexContent>
 *               <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 <sequence>
 *                   <element name="Product" maxOccurs="unbounded" minOccurs="0" namespace="http://fsrar.ru/WEGAIS/ReplySpirit_v2"/>
 *                 </sequence>
 *               </restriction>
 *             </complexContent>
 *           </complexType>
 *         </element>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReplySpirit_v2", namespace = "http://fsrar.ru/WEGAIS/ReplySpirit_v2", propOrder = { "products" })
public class ReplySpiritV2 {

    // Field access binds this field directly; the getter and setter are plain Java accessors.
    // Adding a field requires listing it in propOrder, or JAXB context creation fails. Required is
    // not enforced when reading, so this can be null after unmarshalling.
    @XmlElement(name = "Products", namespace = "http://fsrar.ru/WEGAIS/ReplySpirit_v2", required = true)
    protected Products products;

    /**
     * Gets the value of the products property.
     * 
     * @return possible object is {@link Products }
     * 
     */
    public Products getProducts() {
        return products;
    }

    /**
     * Sets the value of the products property.
     * 
     * @param value
     *            allowed object is {@link Products }
     * 
     */
    public void setProducts(Products value) {
        this.products = value;
    }

    /**
     * <p>
     * Java class for anonymous complex type.
     * 
     * <p>
     * The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * 
     * <complexType>
     *   <complexContent>
     *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       <sequence>
     *         <element name="Product" maxOccurs="unbounded" minOccurs="0" namespace="http://fsrar.ru/WEGAIS/ReplySpirit_v2"/>
     *       </sequence>
     *     </restriction>
     *   </complexContent>
     * </complexType>
     * </pre>
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "product" })
    public static class Products {

        // The item type is ProductInfoReplyV2, the same as in ReplySSPV2, but the element
        // namespace is ReplySpirit_v2. Product elements from the ReplySSP_v2 or ReplySpirit
        // namespaces are not bound to this list.
        @XmlElement(name = "Product", namespace = "http://fsrar.ru/WEGAIS/ReplySpirit_v2")
        protected List<ProductInfoReplyV2> product;

        /**
         * Gets the value of the product property.
         * 
         * 
         * <p>
         * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a
         * <CODE>set</CODE>
         * method for the product property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * 
         * <pre>
         * getProduct().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list {@link ProductInfoReplyV2 }
         * 
         * 
         */
        public List<ProductInfoReplyV2> getProduct() {
            // When the XML has zero Product elements, the field may stay null, so it is filled
            // here on first access and callers can iterate without a null check. The returned list
            // is live, not a copy.
            if (product == null) {
                product = new ArrayList<ProductInfoReplyV2>();
            }
            return this.product;
        }

    }

}
