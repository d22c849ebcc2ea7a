package ru.vallera.pos.fiscalprinter.mercury.commands.objects;

/**
 * The FN: number, phase (0 archive closed, 1 and 2 fiscal mode), last document and documents waiting
 * for the OFD.
 */
public class FnInfo {
    private String fnNum;
    private int status;
    private LastDoc lastDoc;
    private UnsignedDocs unsignedDocs;

    public String getFnNum() {
        return fnNum;
    }

    public int getStatus() {
        return status;
    }

    public LastDoc getLastDoc() {
        return lastDoc;
    }

    public UnsignedDocs getUnsignedDocs() {
        return unsignedDocs;
    }
}
