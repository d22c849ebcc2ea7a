/*
 * Converts one EGAIS waybill position into a registration row of a user-operation document. The
 * row is keyed by the given cash and shift numbers, with the waybill identity as document number
 * and the waybill act date as its date. Quantities, price and sum are written as scaled long
 * integers.
 */
package ru.vallera.pos.check.service.start.filereports.transactions;

import java.math.BigDecimal;

import ru.vallera.pos.check.service.start.filereports.fields.WayBillPositionField;
import ru.vallera.pos.egais.EgaisWayBill;
import ru.vallera.pos.egais.EgaisWayBillPosition;
import ru.cynelin.utils.time.DateConverters;

public class WaybillPositionTransaction extends BaseTransaction {

    public WaybillPositionTransaction(Long cashNumber,
                                      Long shiftNumber,
                                      EgaisWayBill wayBill,
                                      EgaisWayBillPosition position) {
        super(cashNumber, shiftNumber, Long.valueOf(wayBill.getIdentity()), DateConverters.toDate(wayBill.getWayBillAct().getDate()));
        setDocumentType(BaseTransaction.DocumentType.USER_OPERATION);
        setTransactionType(TransactionType.REGISTRATION);
        add(WayBillPositionField.TYPE, 1L);
        add(WayBillPositionField.GOODS_CODE, position.getItem());
        add(WayBillPositionField.BARCODE, position.getBarcode());
        // Quantities become thousandths cut to long, so 1.5 gives 1500 and anything past the third
        // decimal is dropped.
        add(WayBillPositionField.QUANTITY, position.getRealQuantity().multiply(BigDecimal.valueOf(1000.0)).longValue());
        add(WayBillPositionField.QUANTITY_FROM_TTN, position.getQuantity().multiply(BigDecimal.valueOf(1000.0)).longValue());
        // Price becomes hundredths: 12.34 gives 1234.
        add(WayBillPositionField.PRICE, position.getPrice().multiply(BigDecimal.valueOf(100.0)).longValue());
        // The sum uses the real quantity rather than the TTN quantity: price 12.34 times quantity
        // 2 times 100 gives 2468.
        add(WayBillPositionField.SUM, position.getPrice().multiply(position.getRealQuantity()).multiply(BigDecimal.valueOf(100.0)).longValue());
        add(WayBillPositionField.ALC_CODE, position.getProductAlcCode());
        // All scanned excise barcodes go into one field, joined by the U+00A4 currency-sign
        // character.
        add(WayBillPositionField.EXCISE_BARCODES, String.join("\u00a4", position.getScannedExciseBarcodes()));
        add(WayBillPositionField.FORM_A, position.getInformARegId());
        add(WayBillPositionField.FORM_B, position.getInformBRegId());
    }
}
