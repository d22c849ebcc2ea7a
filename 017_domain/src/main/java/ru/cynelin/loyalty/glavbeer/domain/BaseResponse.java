/*
 * Empty base type extended by ClientInfoResponse; it adds no fields of its own.
 */
package ru.cynelin.loyalty.glavbeer.domain;

public class BaseResponse {

}
