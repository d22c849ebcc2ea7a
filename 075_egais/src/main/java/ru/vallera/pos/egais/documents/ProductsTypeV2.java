package ru.vallera.pos.egais.documents;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ProductsType_v2 complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ProductsType_v2">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ProductRef_v2}Product" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProductsType_v2", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", propOrder = { "product" })
public class ProductsTypeV2 {

    // This is the v2 list in the ProductRef_v2 namespace. The schema needs at least one Product,
    // but nothing in this class checks that.
    @XmlElement(name = "Product", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", required = true)
    protected List<ProductInfoV2> product;

    /**
     * Gets the value of the product property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present
     * inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the product property.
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
     * Objects of the following type(s) are allowed in the list {@link ProductInfoV2 }
     * 
     * 
     */
    public List<ProductInfoV2> getProduct() {
	// The list is created on first access so callers can add to getProduct() directly, since there
	// is no setter. The getter never returns null, and an empty list marshals to no Product
	// element.
	if (product == null) {
	    product = new ArrayList<ProductInfoV2>();
	}
	return this.product;
    }

}
