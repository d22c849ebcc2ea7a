/*
 * Turns a shift report entity into a request payload describing one shift opening or closing. The
 * report constructor copies the shift number, report number, commit date, cashier and opening
 * cash, then picks the type. Anything other than a close report is sent as an opening. Only
 * closings also get end cash, cash-in and cash-out counts, and per-purchase-type counters. The
 * no-argument constructor with chained setters builds a payload by hand, and covers only shift,
 * number, date, type and cashier.
 */
package ru.cynelin.start.server.hub.domain.documents.shifts;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import ru.vallera.pos.check.ReportShiftEntity;
import ru.vallera.pos.check.ReportShiftType;
import ru.cynelin.domain.BaseRequestData;
import ru.cynelin.start.server.hub.domain.CashierMeta;
import ru.cynelin.start.server.hub.domain.CashierMetaFactory;
import ru.cynelin.start.server.hub.domain.documents.purchases.PurchaseType;
import ru.cynelin.utils.time.DateConverters;

@SuppressWarnings({"MismatchedReadAndWriteOfArray", "FieldCanBeLocal", "unused"})
public class ShiftData implements BaseRequestData {

    private static final long serialVersionUID = 4202356108809555785L;
    private long shift;
    private Long number;
    private ZonedDateTime date;
    private ShiftType type;
    private CashierMeta cashier;
    private Long sumCashBegin; //сумма наличных в кассе на начало смены
    private Long sumCashEnd; //физическое наличие на конец смены
    private Long countCashOut;
    private Long countCashIn;
    private List<PurchaseTypeCounters> counters;

    public ShiftData(ReportShiftEntity report) {
        // The shift number is read through the report's linked shift, so a report without one
        // fails here with a NullPointerException.
        this.shift = report.getShift().getNumShift();
        this.number = report.getNumber();
        this.date = DateConverters.toZonedDateTime(report.getDateCommit());
        // The cashier is built by the shared factory instance from the user of the report's
        // session.
        this.cashier = CashierMetaFactory.INSTANCE.createMetaFromUserEntity(report.getSession().getUser());
        this.sumCashBegin = report.getSumCashBegin();
        // Any report type other than CLOSE_SHIFT, null included, is treated as an opening, and the
        // closing-only fields below then stay null.
        if (report.getReportShiftType() != ReportShiftType.CLOSE_SHIFT) {
            this.type = ShiftType.OPEN_SHIFT;
        } else {
            this.type = ShiftType.CLOSE_SHIFT;
            this.sumCashEnd = report.getSumCashEnd();
            this.countCashIn = report.getCountCashIn();
            this.countCashOut = report.getCountCashOut();

            // Counters exist only for closings and always come in the order sales, refunds,
            // outflows, outflow refunds.
            this.counters = new ArrayList<>();
            this.counters.add(new PurchaseTypeCounters(
                    PurchaseType.SALE,
                    report.getCountCashPurchase(),
                    report.getCountCashlessPurchase(),
                    report.getSumCashPurchase(),
                    report.getSumCashlessPurchase(),
                    report.getSumPurchase()
            ));
            this.counters.add(new PurchaseTypeCounters(
                    PurchaseType.REFUND,
                    report.getCountCashReturn(),
                    report.getCountCashlessReturn(),
                    report.getSumCashReturn(),
                    report.getSumCashlessReturn(),
                    report.getSumReturn()
            ));
            // Outflows have no cashless split, so both cashless slots get null. The fiscal outflow
            // sum fills both the slot where sales put their cash sum and the total.
            this.counters.add(new PurchaseTypeCounters(
                    PurchaseType.OUTFLOW,
                    report.getCountOutflow(),
                    null,
                    report.getOutflowSumFiscal(),
                    null,
                    report.getOutflowSumFiscal()
            ));
            // Outflow refunds follow the same pattern, with the fiscal outflow-return sum used
            // twice.
            this.counters.add(new PurchaseTypeCounters(
                    PurchaseType.OUTFLOW_REFUND,
                    report.getCountOutflowReturn(),
                    null,
                    report.getOutflowSumReturnFiscal(),
                    null,
                    report.getOutflowSumReturnFiscal()
            ));
        }
    }

    public ShiftData() {
    }

    // Setters return this so a hand-built payload can be chained, for example new
    // ShiftData().setShift(5).setNumber(1).
    public ShiftData setShift(long shift) {
        this.shift = shift;
        return this;
    }

    public ShiftData setNumber(long number) {
        this.number = number;
        return this;
    }

    public ShiftData setDate(ZonedDateTime date) {
        this.date = date;
        return this;
    }

    public ShiftData setType(ShiftType type) {
        this.type = type;
        return this;
    }

    public ShiftData setCashier(CashierMeta cashier) {
        this.cashier = cashier;
        return this;
    }
}
