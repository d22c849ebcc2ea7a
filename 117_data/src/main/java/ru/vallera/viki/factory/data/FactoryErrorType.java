/*
 * Error codes for device release failures, which getByName maps back from a name so that stored or
 * received text can be turned into a constant.
 */
package ru.vallera.viki.factory.data;

public enum FactoryErrorType {
    DEVICE_NOT_FOUND,
    DEVICE_ALREADY_TESTED,
    DEVICE_ALREADY_COMPLECTED,
    DEVICE_ALREADY_COMPLECTED_CANNOT_BE_TESTED,
    DEVICE_ALREADY_COMPLECTED_CANNOT_BE_ASSEMBLED,
    DEVICE_ALREADY_TESTED_CANNOT_BE_ASSEMBLED,
    DEVICE_NOT_YET_TESTED,
    UNKNOWN,
    PRODUCT_NOT_FOUND,
    NO_ROUTE_TO_SERVER,
    EKLZ_OR_FN_NUMBER_ERROR,
    NO_PRINTER_1,
    TIME_DIFFERENCE,
    FN_ALREADY_SCANNED;

    public static FactoryErrorType getByName(String name) {
        try {
            // valueOf throws on null or on a name with no matching constant, and both cases become
            // UNKNOWN instead of an exception.
            return valueOf(name);
        } catch (Exception e) {
            return UNKNOWN;
        }
    }
}
