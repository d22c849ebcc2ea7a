/*
 * Maps the ReplyRestsShop_Mini XML reply, a dated list of shop stock positions, to Java objects
 * through JAXB field binding. The outer class holds the rests date and an optional Products
 * wrapper. The nested Products class collects the repeated ShopPosition elements as
 * ShopPositionType2 objects, in document order.
 */
package ru.vallera.pos.egais.documents;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Ответ остатки для ТТ
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReplyRestsShop_Mini", namespace = "http://fsrar.ru/WEGAIS/ReplyRestsShop_Mini", propOrder = {
    "restsDate",
    "products"
})
public class ReplyRestsShopMini {

    // Required and typed as xs:dateTime. The propOrder places it before Products.
    @XmlElement(name = "RestsDate", namespace = "http://fsrar.ru/WEGAIS/ReplyRestsShop_Mini", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar restsDate;
    // Optional element. If a reply has no Products, this field stays null after unmarshalling, so
    // callers must check it before reading positions.
    @XmlElement(name = "Products", namespace = "http://fsrar.ru/WEGAIS/ReplyRestsShop_Mini")
    protected Products products;

    /**
     * Gets the value of the restsDate property.
     *
     */
    public XMLGregorianCalendar getRestsDate() {
        return restsDate;
    }

    /**
     * Sets the value of the restsDate property.
     *
     */
    public void setRestsDate(XMLGregorianCalendar value) {
        this.restsDate = value;
    }

    /**
     * Gets the value of the products property.
     *
     */
    public Products getProducts() {
        return products;
    }

    /**
     * Sets the value of the products property.
     *
     */
    public void setProducts(Products value) {
        this.products = value;
    }


    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "shopPosition"
    })
    public static class Products {

        @XmlElement(name = "ShopPosition", namespace = "http://fsrar.ru/WEGAIS/ReplyRestsShop_Mini")
        protected List<ShopPositionType2> shopPosition;

        /**
         * Gets the value of the shopPosition property.
         *
         */
        public List<ShopPositionType2> getShopPosition() {
            // The list is created on first access, so this getter never returns null. There is no
            // setter, so callers add positions to the returned live list.
            if (shopPosition == null) {
                shopPosition = new ArrayList<>();
            }
            return this.shopPosition;
        }
    }
}
