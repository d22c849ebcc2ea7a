package ru.cynelin.start.server.kontur_market.data;

/**
 * Kind of a catalog task sent by Kontur Market (names as they come in JSON).
 */
public enum RequestDataType {
    clear_products, insert_products, publish_log, key_activation, request_vnc
}
