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
 * Ответ остатки для складских и торговых организаций
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReplyRests_Mini", namespace = "http://fsrar.ru/WEGAIS/ReplyRests_Mini", propOrder = {
    "restsDate",
    "products"
})
public class ReplyRestsMini {

    // This class has the same layout as ReplyRests but a separate ReplyRests_Mini namespace.
    // Documents from one namespace do not bind to the other.
    @XmlElement(name = "RestsDate", namespace = "http://fsrar.ru/WEGAIS/ReplyRests_Mini", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar restsDate;
    // Products may be absent, leaving this field null, so check it before reading positions.
    @XmlElement(name = "Products", namespace = "http://fsrar.ru/WEGAIS/ReplyRests_Mini")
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
        "stockPosition"
    })
    public static class Products {

        @XmlElement(name = "StockPosition", namespace = "http://fsrar.ru/WEGAIS/ReplyRests_Mini")
        protected List<StockPositionType3> stockPosition;

        /**
         * Gets the value of the stockPosition property.
         *
         */
        public List<StockPositionType3> getStockPosition() {
            // The list is created lazily and holds StockPositionType3 items. It is empty, not
            // null, when no StockPosition is present.
            if (stockPosition == null) {
                stockPosition = new ArrayList<>();
            }
            return this.stockPosition;
        }
    }
}
