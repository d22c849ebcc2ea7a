/*
 * Kinds of barcode EdoBarcodeData holds: a valid excise code (CIS) or anything else (TRANSPORT).
 */
package ru.cynelin.edo;

public enum BarcodeDataType {
    CIS, TRANSPORT
}
