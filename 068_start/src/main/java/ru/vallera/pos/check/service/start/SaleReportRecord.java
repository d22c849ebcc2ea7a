/*
 * Holds one row of sales report data, filled by parse from a 20-element value array plus a
 * supplier of payment totals. Fields are package-private and are read directly by code in this
 * package.
 */
package ru.vallera.pos.check.service.start;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Optional;
import java.util.function.Supplier;

import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.fiscalprinter.agents.Agent;
import ru.cynelin.start.catalog.Tax;

public class SaleReportRecord {
    Date time;
    Long shiftNumber;
    Long number;
    String cashier;
    String barcode;
    String name;
    BigDecimal amount;
    String groupName;
    Double cashSum;
    Double cashlessSum;
    String bankName;
    Double barterSum;
    Double preSum;
    Double postSum;
    String alcCode;
    Double alcContent;
    Double alcVolume;
    String cardNumber;
    Tax tax;
    TaxMode taxMode;
    String measure;
    String agentName;

    /**
     * Any array length other than 20 returns a record with every field null and never calls the
     * supplier. Positions 1, 8, 9 and 17 are not read. Time, shift and number are set only when
     * the value has the expected type; the other positions are cast directly, so a value of
     * another type throws ClassCastException, and a null at 14 or 15 throws NullPointerException.
     */
    public static SaleReportRecord parse(Object[] values, Supplier<PaymentsRecord> payments) {
        SaleReportRecord result = new SaleReportRecord();
        if (values.length == 20) {
            if (values[0] != null && values[0] instanceof Date) {
                result.time = (Date) values[0];
            }
            if (values[2] != null && values[2] instanceof BigInteger) {
                // longValue keeps only the low 64 bits of a larger BigInteger.
                result.shiftNumber = ((BigInteger) values[2]).longValue();
            }
            if (values[3] != null && values[3] instanceof BigInteger) {
                result.number = ((BigInteger) values[3]).longValue();
            }
            result.barcode = (String) values[4];
            result.name = (String) values[5];
            result.groupName = (String) values[6];
            if(values[7] != null){
                BigDecimal amount = (BigDecimal) values[7];
                // The stored amount is in thousandths, e.g. 2500 becomes 2.500; rounding to three
                // places only matters when the input already has a fraction.
                result.amount = amount
                        .divide(BigDecimal.valueOf(1000l), 3, RoundingMode.HALF_UP);
            }
            if(values[19] != null){
                // If getById gives null, the Optional leaves agentName null instead of failing on
                // getName.
                result.agentName = Optional.ofNullable(Agent.getById((String) values[19]))
                        .map(Agent::getName)
                        .orElse(null);
            }
            // The supplier is called once per 20-element row, and each payment value is converted
            // to double.
            PaymentsRecord paymentsRecord = payments.get();
            result.cashlessSum = paymentsRecord.getCashless().doubleValue();
            result.bankName = paymentsRecord.getBankName();
            result.barterSum = paymentsRecord.getBarter().doubleValue();
            result.preSum = paymentsRecord.getPrePayment().doubleValue();
            result.postSum = paymentsRecord.getPostPayment().doubleValue();
            result.cashSum = paymentsRecord.getCash().doubleValue();
            result.alcCode = (String) values[10];
            result.alcContent = (Double) values[11];
            result.alcVolume = (Double) values[12];
            result.cardNumber = (String) values[13];
            result.tax = Tax.getById(((Short) values[14]).shortValue());
            result.taxMode = TaxMode.forNumber(((Short) values[15]).shortValue());
            result.measure = (String) values[16];
            result.cashier = (String) values[18];
        }
        return result;
    }

}
