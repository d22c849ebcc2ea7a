package ru.vallera.pos.egais.documents;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Ресурс (партия)
 * 
 * 
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UsedResourceType", namespace = "http://fsrar.ru/WEGAIS/RepProducedProduct", propOrder = {})

public class UsedResourceType {

	// The type name UsedResourceType is also used by UsedResourceType2. Only the
	// RepProducedProduct namespace here keeps them apart in a shared JAXBContext.
	@XmlElement(name="IdentityRes", namespace = "http://fsrar.ru/WEGAIS/RepProducedProduct", required = true)
	protected String identityRes;
	
	// ProductInfoV2 carries its own element bindings; only the wrapper element's name and
	// namespace come from here.
	@XmlElement(name="Product", namespace = "http://fsrar.ru/WEGAIS/RepProducedProduct", required = true)
	protected ProductInfoV2 product;
	
	// RegForm2 is the only optional element: null omits it on output, and absence leaves it null
	// on input.
	@XmlElement(name="RegForm2", namespace = "http://fsrar.ru/WEGAIS/RepProducedProduct")
	protected String regForm2;
	
	// BigDecimal preserves the quantity's decimal digits exactly, with no floating-point rounding.
	@XmlElement(name="Quantity", namespace = "http://fsrar.ru/WEGAIS/RepProducedProduct", required = true)
	protected BigDecimal quantity;
	
    /**
     * Gets the value of the identityRes property.
     * 
     * @return possible object is {@link String }
     */
    public String getIdentityRes() {
        return identityRes;
    }

    /**
     * Sets the value of the identityRes property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setIdentityRes(String value) {
        this.identityRes = value;
    }

    /**
     * Gets the value of the product property.
     * 
     * @return possible object is {@link ProductInfoV2 }
     */
    public ProductInfoV2 getProduct() {
        return product;
    }

    /**
     * Sets the value of the product property.
     * 
     * @param value allowed object is {@link ProductInfoV2 }
     */
    public void setProduct(ProductInfoV2 value) {
        this.product = value;
    }

    /**
     * Gets the value of the regForm2 property.
     * 
     * @return possible object is {@link String }
     */
    public String getRegForm2() {
        return regForm2;
    }

    /**
     * Sets the value of the regForm2 property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setRegForm2(String value) {
        this.regForm2 = value;
    }

    /**
     * Gets the value of the quantity property.
     * 
     * @return possible object is {@link BigDecimal }
     */
    public BigDecimal getQuantity() {
        return quantity;
    }

    /**
     * Sets the value of the quantity property.
     * 
     * @param value allowed object is {@link BigDecimal }
     */
    public void setQuantity(BigDecimal value) {
        this.quantity = value;
    }	
    
}
