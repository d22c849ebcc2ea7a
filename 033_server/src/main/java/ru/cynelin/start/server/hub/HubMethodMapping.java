/*
 * Lists the hub methods, each with its API version. getUrl joins the two as method/vN, so POLL
 * gives "poll/v3" and PURCHASES gives "purchase_document_report/v4". toMap gives a name-to-version
 * map for every method except UPLOAD.
 */
package ru.cynelin.start.server.hub;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public enum HubMethodMapping {

    REGISTER("register", 1),
    UNREGISTER("unregister", 1),
    KKT_REGISTER("kkt_register_info", 1),
    POLL("poll", 3),
    HANDSHAKE("handshake", 2),
    COUNTERS("counters_report", 1),
    PURCHASES("purchase_document_report", 4),
    MONEYS("money_document_report", 1),
    SHIFTS("shift_document_report", 1),
    REGISTRATION("registration_report", 1),
    CASH_INFO("cash_info_report", 1),
    UPLOAD_PRODUCT("upload_product", 2),
    RELOAD_PRODUCTS("reload_products", 1),
    REQUEST_MRP_TABLES("request_mrp_tables", 1),

    SEARCH_PRODUCT("search_product", 1),
    GET_MIN_RETAIL_PRICE("get_min_retail_price", 1),
    EDO_DISAGGREGATION("edo_disaggregation", 1),
    EDO_CIS_INFO("edo_cis_info", 2),
    /**
     * Its method name carries a path prefix, unlike the others, and toMap leaves it out.
     */
    UPLOAD("viki/upload", 1),

    SEARCH_CUSTOMER("search_customer", 2),
    REGISTER_CUSTOMER_CARD("register_customer_card", 1),
    MAKE_ORDER("make_order", 2),
    WHO_AM_I("who_am_i", 1),
    REGISTER_EDX("register_edx", 1),
    ACCEPT_INVOICE("accept_invoice", 1);

    private final String method;
    /**
     * Stored boxed, although the constructor takes a primitive int.
     */
    private final Integer version;

    HubMethodMapping(String method, int version) {
        this.method = method;
        this.version = version;
    }

    public String getMethod() {
        return method;
    }

    public Integer getVersion() {
        return version;
    }

    public String getUrl() {
        return method + "/v" + version;
    }

    public static Map<String, Integer> toMap() {
        // Collectors.toMap throws IllegalStateException on a duplicate key, so every method name
        // kept here must stay distinct.
        return Arrays.stream(HubMethodMapping.values())
                .filter(mapping -> mapping != UPLOAD)
                .collect(Collectors.toMap(HubMethodMapping::getMethod, HubMethodMapping::getVersion));
    }
}
