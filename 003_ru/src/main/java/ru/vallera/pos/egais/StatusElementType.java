package ru.vallera.pos.egais;

/**
 * Eight constants naming status elements; the enum declares no behaviour.
 */
public enum StatusElementType {
    VERSION,
    PROBLEMS,
    CIRCUIT,
    LICENSE,
    LAST_DOCUMENT_DATE,
    FSRAR_ID,
    CERTIFICATE_RSA,
    CERTIFICATE_GOST,
}
