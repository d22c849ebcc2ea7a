package ru.cynelin.loyalty.domain;

import java.io.Serializable;

/**
 * A gift the loyalty server offers the customer: the product to give and its name.
 */
public class Gift implements Serializable {
    private static final long serialVersionUID = 1L;

    private String productId;
    private String name;

    public String getProductId() {
        return productId;
    }

    public Gift setProductId(String productId) {
        this.productId = productId;
        return this;
    }

    public String getName() {
        return name;
    }

    public Gift setName(String name) {
        this.name = name;
        return this;
    }
}
