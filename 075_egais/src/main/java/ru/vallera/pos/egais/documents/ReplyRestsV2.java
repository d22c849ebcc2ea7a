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
@XmlType(name = "ReplyRests_v2", namespace = "http://fsrar.ru/WEGAIS/ReplyRests_v2", propOrder = {
    "restsDate",
    "products"
})
public class ReplyRestsV2 {

    // The namespace is ReplyRests_v2, and propOrder fixes RestsDate before Products. The propOrder
    // names must match these fields.
    @XmlElement(name = "RestsDate", namespace = "http://fsrar.ru/WEGAIS/ReplyRests_v2", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar restsDate;
    // The type is qualified as ReplyRestsV2.Products. It may be null because the element is
    // optional.
    @XmlElement(name = "Products", namespace = "http://fsrar.ru/WEGAIS/ReplyRests_v2")
    protected ReplyRestsV2.Products products;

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
    public ReplyRestsV2.Products getProducts() {
        return products;
    }

    /**
     * Sets the value of the products property.
     *
     */
    public void setProducts(ReplyRestsV2.Products value) {
        this.products = value;
    }


    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "stockPosition"
    })
    public static class Products {

        @XmlElement(name = "StockPosition", namespace = "http://fsrar.ru/WEGAIS/ReplyRests_v2")
        protected List<StockPositionType2> stockPosition;

        /**
         * Gets the value of the stockPosition property.
         *
         */
        public List<StockPositionType2> getStockPosition() {
            // The list is created on first access, so getStockPosition never returns null. It
            // holds StockPositionType2 items added through the returned live list.
            if (stockPosition == null) {
                stockPosition = new ArrayList<>();
            }
            return this.stockPosition;
        }
    }
}
