package ru.vallera.pos.egais.documents;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Элемент для работы с реестрами продукции(v1)
 * 
 * <p>Java class for ProductsType complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProductsType", namespace = "http://fsrar.ru/WEGAIS/ProductRef", propOrder = { "product" })
public class ProductsType {

    // This is the v1 list, bound in the ProductRef namespace without the _v2 suffix, and it holds
    // ProductInfo items.
    @XmlElement(name = "Product", namespace = "http://fsrar.ru/WEGAIS/ProductRef", required = true)
    protected List<ProductInfo> product;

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
     * getProduct().add( newItem );
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link ProductInfo }
     * 
     * 
     */
    public List<ProductInfo> getProduct() {
	// The list is created lazily, so the getter never returns null. An empty list writes no
	// Product elements at all.
	if (product == null) {
	    product = new ArrayList<ProductInfo>();
	}
	return this.product;
    }

}
