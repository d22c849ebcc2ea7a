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
@XmlType(name = "ReplyRests", namespace = "http://fsrar.ru/WEGAIS/ReplyRests", propOrder = {
    "restsDate",
    "products"
})
public class ReplyRests {

    // propOrder fixes the output order: RestsDate before Products. Both names must match the
    // fields.
    @XmlElement(name = "RestsDate", namespace = "http://fsrar.ru/WEGAIS/ReplyRests", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar restsDate;
    // Products is optional, so getProducts can return null. Check it before calling
    // getStockPosition.
    @XmlElement(name = "Products", namespace = "http://fsrar.ru/WEGAIS/ReplyRests")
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

        @XmlElement(name = "StockPosition", namespace = "http://fsrar.ru/WEGAIS/ReplyRests")
        protected List<StockPositionType> stockPosition;

        /**
         * Gets the value of the stockPosition property.
         *
         */
        public List<StockPositionType> getStockPosition() {
            // The list is created on first access, so this getter never returns null. Zero
            // StockPosition elements gives an empty list.
            if (stockPosition == null) {
                stockPosition = new ArrayList<>();
            }
            return this.stockPosition;
        }
    }
}
