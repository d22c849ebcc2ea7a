package ru.cynelin.start.server.hub.domain.documents.moneys;

/**
 * Direction of a cash document sent to the hub: money put into or taken out of the drawer.
 */
enum MoneyType {
    MONEY_IN, MONEY_OUT
}
