/*
 * Holds the seven string fields of an order as final values, set once in the constructor and
 * stored exactly as given, nulls included. The class has no getters or setters.
 */
package ru.cynelin.start.server.hub.domain.order;

import ru.cynelin.domain.BaseRequestData;

public class MakeOrderRequestData implements BaseRequestData {

    private static final long serialVersionUID = -7399028798351612448L;

    private final String model;
    private final String phone;
    private final String tag;
    private final String promoCode;
    private final String userEmail;
    private final String shopInn;
    private final String organizationName;

    public MakeOrderRequestData(String model, String phone, String tag,
                                String promoCode, String userEmail, String shopInn, String shopOrganization) {
        this.model = model;
        this.phone = phone;
        this.tag = tag;
        this.promoCode = promoCode;
        this.userEmail = userEmail;
        this.shopInn = shopInn;
        // The shopOrganization argument lands in the field named organizationName, so anything
        // that reads fields by name sees organizationName.
        this.organizationName = shopOrganization;
    }
}
