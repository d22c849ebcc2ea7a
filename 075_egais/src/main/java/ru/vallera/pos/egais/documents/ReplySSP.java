package ru.vallera.pos.egais.documents;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Ответ на запрос сведений о применении сокращенной ставки акциза
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReplySSP", namespace = "http://fsrar.ru/WEGAIS/ReplySSP", propOrder = {
    "products"
})
public class ReplySSP {

    // This element is marked required, yet nothing here enforces it, so getProducts may still
    // return null.
    @XmlElement(name = "Products", namespace = "http://fsrar.ru/WEGAIS/ReplySSP", required = true)
    protected ReplySSP.Products products;

    /**
     * Gets the value of the products property.
     *
     */
    public ReplySSP.Products getProducts() {
        return products;
    }

    /**
     * Sets the value of the products property.
     *
     */
    public void setProducts(ReplySSP.Products value) {
        this.products = value;
    }


    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "product"
    })
    public static class Products {

        @XmlElement(name = "Product", namespace = "http://fsrar.ru/WEGAIS/ReplySSP")
        protected List<ProductInfo> product;

        /**
         * Gets the value of the product property.
         *
         */
        public List<ProductInfo> getProduct() {
            // The list is created lazily, so it is empty rather than null when no Product elements
            // were read. Callers add ProductInfo entries to this live list.
            if (product == null) {
                product = new ArrayList<>();
            }
            return this.product;
        }
    }
}
