package ru.vallera.pos.fiscalprinter.mercury.commands.objects;

/**
 * Documents of the FN not yet confirmed by the OFD.
 */
public class UnsignedDocs {
    private long qty;

    public long getQty() {
        return qty;
    }
}
