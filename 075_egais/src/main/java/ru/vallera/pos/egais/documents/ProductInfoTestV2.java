package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Данные о продукции для тестовых ответов
 * 
 * <p>Java class for ProductInfoTest_v2 complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProductInfoTest_v2", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", propOrder = {
    "domestic",
    "foreign"
})
public class ProductInfoTestV2 {

    // propOrder puts Domestic before Foreign on output. Both are optional, so either, both or
    // neither may be null after reading.
    @XmlElement(name = "Domestic", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2")
    protected ProductInfoRusV2 domestic;
    @XmlElement(name = "Foreign", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2")
    protected ProductInfoForeignV2 foreign;

    /**
     * Gets the value of the domestic property.
     * 
     * @return possible object is {@link ProductInfoRusV2 }
     * 
     */
    public ProductInfoRusV2 getDomestic() {
	// Null when the test reply had no Domestic element; check it before use.
	return domestic;
    }

    /**
     * Sets the value of the domestic property.
     * 
     * @param value
     *            allowed object is {@link ProductInfoRusV2 }
     * 
     */
    public void setDomestic(ProductInfoRusV2 value) {
	this.domestic = value;
    }

    /**
     * Gets the value of the foreign property.
     * 
     * @return possible object is {@link ProductInfoForeignV2 }
     * 
     */
    public ProductInfoForeignV2 getForeign() {
	// Null when Foreign was absent.
	return foreign;
    }

    /**
     * Sets the value of the foreign property.
     * 
     * @param value
     *            allowed object is {@link ProductInfoForeignV2 }
     * 
     */
    public void setForeign(ProductInfoForeignV2 value) {
	this.foreign = value;
    }

}
