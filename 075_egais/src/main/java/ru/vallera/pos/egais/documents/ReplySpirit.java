package ru.vallera.pos.egais.documents;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ReplySpirit complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * 
 * <complexType name="ReplySpirit">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="Products" namespace="http://fsrar.ru/WEGAIS/ReplySpirit">
 *           <complexType>
 *             <complexContent>
 *               <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 <sequence>
 *                   <element name="Product" maxOccurs="unbounded" minOccurs="0" namespace="http://fsrar.ru/WEGAIS/ReplySpirit"/>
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
@XmlType(name = "ReplySpirit", namespace = "http://fsrar.ru/WEGAIS/ReplySpirit", propOrder = { "products" })
public class ReplySpirit {

    // Binding goes through this field, not through the accessors. Every mapped field must appear
    // in the class propOrder. A missing Products element still unmarshals, leaving null here,
    // because required is not checked unless a schema is set on the unmarshaller.
    @XmlElement(name = "Products", namespace = "http://fsrar.ru/WEGAIS/ReplySpirit", required = true)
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
     *         <element name="Product" maxOccurs="unbounded" minOccurs="0" namespace="http://fsrar.ru/WEGAIS/ReplySpirit"/>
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

        // The items are ProductInfo, while ReplySpiritV2 and ReplySSPV2 use ProductInfoReplyV2.
        // Only Product elements in the ReplySpirit namespace land here, and element names are
        // case-sensitive.
        @XmlElement(name = "Product", namespace = "http://fsrar.ru/WEGAIS/ReplySpirit")
        protected List<ProductInfo> product;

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
         * Objects of the following type(s) are allowed in the list {@link ProductInfo }
         * 
         * 
         */
        public List<ProductInfo> getProduct() {
            // Lazily creating the list means an absent or empty Products block reads as an empty
            // list, never as null. The caller gets the live list: changes made to it are written
            // out on the next marshal.
            if (product == null) {
                product = new ArrayList<ProductInfo>();
            }
            return this.product;
        }

    }

}
