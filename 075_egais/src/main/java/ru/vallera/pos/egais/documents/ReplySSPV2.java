package ru.vallera.pos.egais.documents;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ReplySSP_v2 complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * 
 * <complexType name="ReplySSP_v2">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="Products" namespace="http://fsrar.ru/WEGAIS/ReplySSP_v2">
 *           <complexType>
 *             <complexContent>
 *               <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 <sequence>
 *                   <element name="Product" maxOccurs="unbounded" minOccurs="0" namespace="http://fsrar.ru/WEGAIS/ReplySSP_v2"/>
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
@XmlType(name = "ReplySSP_v2", namespace = "http://fsrar.ru/WEGAIS/ReplySSP_v2", propOrder = { "products" })
public class ReplySSPV2 {

    // With field access, JAXB reads and writes this field directly, so the getter and setter below
    // play no part in XML binding. The class propOrder must name every mapped field. A field added
    // without being listed there makes JAXB context creation fail. The required flag only shapes a
    // generated schema. If the Products element is missing, this field stays null unless the
    // unmarshaller validates against a schema.
    @XmlElement(name = "Products", namespace = "http://fsrar.ru/WEGAIS/ReplySSP_v2", required = true)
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
     *         <element name="Product" maxOccurs="unbounded" minOccurs="0" namespace="http://fsrar.ru/WEGAIS/ReplySSP_v2"/>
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

        // Products has an empty XmlType name, so it is an anonymous type used only inside
        // ReplySSP_v2. The element name and namespace must match exactly; Product elements in any
        // other namespace are not bound to this list.
        @XmlElement(name = "Product", namespace = "http://fsrar.ru/WEGAIS/ReplySSP_v2")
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
            // The list is created on first access, so callers never get null, even when the XML
            // held no Product elements (minOccurs 0). The list returned is the field itself, so
            // any item added or removed changes what is marshalled.
            if (product == null) {
                product = new ArrayList<ProductInfoReplyV2>();
            }
            return this.product;
        }

    }

}
