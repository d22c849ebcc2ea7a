/*
 * Builds one sale report row from a 20-element result row. It converts scaled integers to units
 * and splits the position sum across payment types in proportion to the check's payment sums.
 */
package ru.vallera.pos.check.service.start;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Date;

import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.cynelin.start.catalog.Tax;

public class SaleReportRecord {

    Date time;
    Long shiftNumber;
    Long number;
    String barcode;
    String name;
    BigDecimal amount;
    String groupName;
    Double cashSum;
    Double bankSum;
    Double barterSum;
    Double preSum;
    Double postSum;
    String alcCode;
    Double alcContent;
    Double alcVolume;
    String cardNumber;
    Tax tax;
    TaxMode taxMode;


    public static SaleReportRecord parse(Object[] values) {
        SaleReportRecord result = new SaleReportRecord();
        // Any other length leaves every field null; index 1 is never read.
        if (values.length == 20) {

            if (values[0] != null && values[0] instanceof Date) {
                result.time = (Date) values[0];
            }

            if (values[2] != null && values[2] instanceof BigInteger) {
                result.shiftNumber = ((BigInteger) values[2]).longValue();
            }
            if (values[3] != null && values[3] instanceof BigInteger) {
                result.number = ((BigInteger) values[3]).longValue();
            }

            result.barcode = (String) values[4];
            result.name = (String) values[5];
            result.groupName = (String) values[6];

            // Stays 1 when the amount is null, so the position sum keeps its sign.
            int refundFactor = 1;
            if (values[7] != null) {
                BigDecimal amount = ((BigDecimal) values[7]);
                // The amount is stored in thousandths, so 1500 becomes 1.500; a negative amount
                // marks a refund.
                result.amount = amount.divide(BigDecimal.valueOf(1000L), 3, RoundingMode.HALF_UP);
                refundFactor = result.amount.compareTo(BigDecimal.ZERO) < 0 ? -1 : 1;
            }
            BigDecimal posSum = (BigDecimal) values[8];
            // A zero check sum makes the divisions below throw ArithmeticException.
            BigDecimal checkSum = BigDecimal.valueOf(((BigInteger) values[9]).longValue());
            BigDecimal bankSum = (BigDecimal) values[10];
            BigDecimal barterSum = (BigDecimal) values[11];
            BigDecimal preSum = (BigDecimal) values[12];
            BigDecimal postSum = (BigDecimal) values[13];

            // Each payment share is that payment's fraction of the check times the position sum,
            // taken from hundredths to units. For example, bank 3000 of check 10000 with position
            // 5000 gives 0.3 × 5000 / 100 = 15.00.
            result.bankSum = bankSum
                .divide(checkSum, 10, RoundingMode.HALF_UP)
                .multiply(posSum)
                .divide(BigDecimal.valueOf(100L), 2, RoundingMode.HALF_UP)
                .doubleValue();
            result.barterSum = barterSum
                .divide(checkSum, 10, RoundingMode.HALF_UP)
                .multiply(posSum)
                .divide(BigDecimal.valueOf(100L), 2, RoundingMode.HALF_UP)
                .doubleValue();
            result.preSum = preSum
                .divide(checkSum, 10, RoundingMode.HALF_UP)
                .multiply(posSum)
                .divide(BigDecimal.valueOf(100L), 2, RoundingMode.HALF_UP)
                .doubleValue();
            result.postSum = postSum
                .divide(checkSum, 10, RoundingMode.HALF_UP)
                .multiply(posSum)
                .divide(BigDecimal.valueOf(100L), 2, RoundingMode.HALF_UP)
                .doubleValue();
            // Cash is the remainder: the position sum in units, negated for refunds, minus the
            // other shares. Continuing the example, 50.00 − 15.00 = 35.00.
            result.cashSum = posSum
                .divide(BigDecimal.valueOf(100L), 2, RoundingMode.HALF_UP)
                .doubleValue()
                * refundFactor
                - result.bankSum
                - result.barterSum
                - result.preSum
                - result.postSum;

            result.alcCode = (String) values[14];
            result.alcContent = (Double) values[15];
            result.alcVolume = (Double) values[16];
            result.cardNumber = (String) values[17];
            // Tax and tax mode arrive as boxed short codes and are looked up by id.
            result.tax = Tax.getById((short) values[18]);
            result.taxMode = TaxMode.forNumber((short) values[19]);
        }
        return result;
    }
}
