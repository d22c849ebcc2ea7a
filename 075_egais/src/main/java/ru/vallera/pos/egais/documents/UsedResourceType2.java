package ru.vallera.pos.egais.documents;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Ресурс (партия)
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UsedResourceType", namespace = "http://fsrar.ru/WEGAIS/RepProducedProduct_v3", propOrder = {})
public class UsedResourceType2 {

    // Shares the type name UsedResourceType with UsedResourceType; the RepProducedProduct_v3
    // namespace is what distinguishes this class within one JAXBContext.
    @XmlElement(name = "IdentityRes", namespace = "http://fsrar.ru/WEGAIS/RepProducedProduct_v3", required = true)
    protected String identityRes;
    // The nested ProductInfoV2 binds its own child elements; this annotation sets only the wrapper
    // element.
    @XmlElement(name = "Product", namespace = "http://fsrar.ru/WEGAIS/RepProducedProduct_v3", required = true)
    protected ProductInfoV2 product;
    // The one optional element: a null value is left out of the XML, and a missing element stays
    // null.
    @XmlElement(name = "RegForm2", namespace = "http://fsrar.ru/WEGAIS/RepProducedProduct_v3")
    protected String regForm2;
    // BigDecimal keeps the written decimal digits exactly, avoiding binary floating-point
    // rounding.
    @XmlElement(name = "Quantity", namespace = "http://fsrar.ru/WEGAIS/RepProducedProduct_v3", required = true)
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
