package ru.vallera.pos.egais.documents;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Позиция перемещения на объект
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransferToShopPositionType", namespace = "http://fsrar.ru/WEGAIS/TransferToShop", propOrder = {})

public class TransferToShopPositionType {

    // All four children are required and share the TransferToShop namespace. The required flag
    // only affects schema generation, so a null field is still omitted without error when
    // marshalling. An empty propOrder leaves their order unconstrained.
    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/TransferToShop", required = true)
    protected String identity;
    @XmlElement(name = "ProductCode", namespace = "http://fsrar.ru/WEGAIS/TransferToShop", required = true)
    protected String productCode;
    // BigDecimal keeps the quantity's decimal digits exactly as written in the XML, with no binary
    // floating-point rounding.
    @XmlElement(name = "Quantity", namespace = "http://fsrar.ru/WEGAIS/TransferToShop", required = true)
    protected BigDecimal quantity;
    // InformF2TypeItem brings its own element bindings; only the wrapper element's name and
    // namespace are set here.
    @XmlElement(name = "InformF2", namespace = "http://fsrar.ru/WEGAIS/TransferToShop", required = true)
    protected InformF2TypeItem informF2;

    /**
     * Gets the value of the identity property.
     * 
     * @return possible object is {@link String }
     */
    public String getIdentity() {
        return identity;
    }

    /**
     * Sets the value of the identity property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setIdentity(String value) {
        this.identity = value;
    }

    /**
     * Gets the value of the productCode property.
     * 
     * @return possible object is {@link String }
     */
    public String getProductCode() {
        return productCode;
    }

    /**
     * Sets the value of the productCode property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setProductCode(String value) {
        this.productCode = value;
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

    /**
     * Gets the value of the informF2 property.
     * 
     * @return possible object is {@link InformF2TypeItem }
     */
    public InformF2TypeItem getInformF2() {
        return informF2;
    }

    /**
     * Sets the value of the informF2 property.
     * 
     * @param value allowed object is {@link InformF2TypeItem }
     */
    public void setInformF2(InformF2TypeItem value) {
        this.informF2 = value;
    }

}
