/*
 * Empty response type with no fields; PurchaseRequest itself reads its reply as a String.
 */
package ru.cynelin.loyalty.glavbeer.domain;

public class PurchaseResponse {

}
