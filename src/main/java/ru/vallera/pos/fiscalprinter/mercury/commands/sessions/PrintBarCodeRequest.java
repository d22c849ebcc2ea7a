/*
 * Prints a barcode. The value and height are copied from BarCode, and its type is sent as a
 * Mercury number.
 */
package ru.vallera.pos.fiscalprinter.mercury.commands.sessions;

import ru.vallera.pos.fiscalprinter.datastruct.documents.BarCode;
import ru.vallera.pos.fiscalprinter.mercury.commands.Request;
import ru.vallera.pos.fiscalprinter.mercury.commands.Response;

public class PrintBarCodeRequest extends Request<Response> {
    private final int barcodeType;
    private final String barcode;
    private final long height;

    public PrintBarCodeRequest(BarCode barCode) {
        super(Response.class, "PrintBarCode");
        // The device gets the number from getMercuryType, not the enum name.
        barcodeType = barCode.getType().getMercuryType();
        barcode = barCode.getValue();
        height = barCode.getHeight();
    }
}
