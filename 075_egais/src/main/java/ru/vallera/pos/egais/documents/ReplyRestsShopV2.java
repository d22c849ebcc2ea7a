/*
 * Binds the ReplyRestsShop_v2 XML reply to Java objects through JAXB field access. It keeps the
 * same shape as the Mini reply but uses its own namespace and ShopPositionType entries. A reader
 * gets the rests date, then the optional Products wrapper, then each ShopPosition inside it in
 * document order.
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
@XmlType(name = "ReplyRestsShop_v2", namespace = "http://fsrar.ru/WEGAIS/ReplyRestsShop_v2", propOrder = {
    "restsDate",
    "products"
})
public class ReplyRestsShopV2 {

    // Required xs:dateTime element that comes first in the propOrder.
    @XmlElement(name = "RestsDate", namespace = "http://fsrar.ru/WEGAIS/ReplyRestsShop_v2", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar restsDate;
    // Optional element. It is null when the reply carries no Products element, so check it before
    // calling getShopPosition.
    @XmlElement(name = "Products", namespace = "http://fsrar.ru/WEGAIS/ReplyRestsShop_v2")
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

        // Each repeated ShopPosition element in the v2 namespace becomes one entry here, so an
        // empty or absent list means zero positions.
        @XmlElement(name = "ShopPosition", namespace = "http://fsrar.ru/WEGAIS/ReplyRestsShop_v2")
        protected List<ShopPositionType> shopPosition;

        /**
         * Gets the value of the shopPosition property.
         *
         */
        public List<ShopPositionType> getShopPosition() {
            // The list is created lazily, so callers always get a non-null list they can modify in
            // place, since no setter exists.
            if (shopPosition == null) {
                shopPosition = new ArrayList<>();
            }
            return this.shopPosition;
        }
    }
}
