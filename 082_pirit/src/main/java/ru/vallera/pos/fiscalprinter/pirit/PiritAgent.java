/*
 * Offers single-purpose operations on a Pirit device: each method sends one or two commands
 * through the shared connector and reads a field of the reply by index. The FN flag is taken from
 * the printer info once, in the constructor, and chooses where the last document number comes from
 * and how cashier names are formatted. Most methods rethrow FiscalPrinterException unchanged and
 * wrap other exceptions in RuntimeException; startWork, keyActivation, getShiftOpenTime and
 * isTax20Activate depart from this as noted at each.
 */
package ru.vallera.pos.fiscalprinter.pirit;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Cashier;
import ru.vallera.pos.fiscalprinter.datastruct.documents.ShiftCounters;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.pirit.connector.IPiritConnector;
import ru.vallera.pos.fiscalprinter.pirit.connector.packets.InDataPacket;
import ru.vallera.pos.fiscalprinter.pirit.connector.packets.OutDataPacket;
import ru.vallera.utils.BytesUtils;

public class PiritAgent {

    private final Logger Log = LoggerFactory.getLogger(PiritAgent.class);

    private final IPiritConnector pc;
    private final FiscalPrinterInfo piritInfo;
    /**
     * Read once here, so later changes in the printer info are not seen by this agent.
     */
    private final boolean useFn;

    public PiritAgent(IPiritConnector pc, FiscalPrinterInfo piritInfo) {
        this.pc = pc;
        this.piritInfo = piritInfo;
        useFn = piritInfo.useFN();
    }

    /**
     * With FN the number comes as a string in field 1 of GET_FN_INFO 3 and is parsed, so a
     * non-numeric reply surfaces as a wrapped NumberFormatException; without FN it is field 4 of
     * GET_RECEIPT_DATA 2.
     */
    public long getLastFiscalDocumentNumber() throws FiscalPrinterException {
        try {
            return useFn ? Long.parseLong(pc.sendRequest(Command.GET_FN_INFO, 3).getStringValue(1)) :
                            pc.sendRequest(Command.GET_RECEIPT_DATA, 2).getLongValue(4);
        } catch(FiscalPrinterException fpe) {
            throw fpe;
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Two round trips: GET_COUNTERS 7 gives sales and returns as doubles rounded to the nearest
     * whole (2.6 becomes 3), then GET_COUNTERS 1 gives the shift number; a failure in either
     * returns nothing.
     */
    public ShiftCounters getCountOfSalesAndReturns() throws FiscalPrinterException {
        try {
            ShiftCounters sc = new ShiftCounters();
            InDataPacket indp = pc.sendRequest(Command.GET_COUNTERS, 7);
            sc.setCountSale(Math.round(indp.getDoubleValue(1)));
            sc.setCountReturn(Math.round(indp.getDoubleValue(2)));
            indp = pc.sendRequest(Command.GET_COUNTERS, 1);
            sc.setShiftNum(indp.getLongValue(1));

            return sc;
        } catch(FiscalPrinterException fpe) {
            throw fpe;
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Открыть смену (без печати отчета)
     */
    public void openShift() throws FiscalPrinterException {
        try {
            // Only sends GET_COUNTERS with parameter 1; the reply is discarded.
            pc.sendRequest(Command.GET_COUNTERS, 1); // Номер смены
        } catch(FiscalPrinterException fpe) {
            throw fpe;
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    public boolean isShiftOpen() {
        try {
            InDataPacket dp = pc.sendRequest(Command.GET_STATUS);
            // Shift state is bit 2 of the first field of the status reply, tested via
            // BytesUtils.hasBit.
            return BytesUtils.hasBit(dp.getIntValue(1), 2);
        } catch(FiscalPrinterException fpe) {
            throw fpe;
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    public long getShiftNumber() throws FiscalPrinterException {
        try {
            return pc.sendRequest(Command.GET_COUNTERS, 1).getLongValue(1);
        } catch(FiscalPrinterException fpe) {
            throw fpe;
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only FiscalPrinterException is caught, so other exceptions propagate unwrapped.
     */
    public void startWork(LocalDateTime date) throws FiscalPrinterException {
        try {
            pc.sendRequest(Command.START_WORK, new OutDataPacket(date));
        } catch(FiscalPrinterException fpe) {
            // пробрасывается только ошибка с кодом 12, остальные игнорируются
            if(fpe.getErrorCode() == 12) {
                throw fpe;
            }
        }
    }

    String getCashierName(Cashier cashier) {
        // Formatting flag is true when FN is used or the printer info reports training mode.
        return  PiritUtils.formatCashierName(cashier, useFn || piritInfo.isTrainingMode());
    }

    /**
     * Открыть смену в ФН с печатью отчета
     * @param cashier кассир
     * @throws FiscalPrinterException
     */
    public void openShiftInFN(Cashier cashier) throws FiscalPrinterException {
        try {
            OutDataPacket dp = new OutDataPacket(getCashierName(cashier));
            // If this request fails, openShift is not called and the failure propagates.
            pc.sendRequest(Command.OPEN_SHIFT_IN_FN, dp);
            openShift();
        } catch(FiscalPrinterException fpe) {
            throw fpe;
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    public LocalDate getFirstUnsentDocumentDate() throws FiscalPrinterException {
        try {
            // Same GET_FN_INFO 7 request as getUnsentOfdDocumentsCount; each method sends its own,
            // reading field 4 as a date here.
            return pc.sendRequest(Command.GET_FN_INFO, 7).getDateValue(4);
        } catch(FiscalPrinterException fpe) {
            throw fpe;
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    public long getUnsentOfdDocumentsCount() throws FiscalPrinterException {
        try {
            // Field 2 of the GET_FN_INFO 7 reply.
            return pc.sendRequest(Command.GET_FN_INFO, 7).getLongValue(2);
        } catch(FiscalPrinterException fpe) {
            throw fpe;
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String getArchiveDocument(long documentNumber) throws FiscalPrinterException {
        try {
            // Sub-request 11 followed by the document number; the method returns field 1 or null.
            OutDataPacket dp = new OutDataPacket(11).putLongValue(documentNumber);
            return pc.sendRequest(Command.GET_FN_INFO, dp).getStringValueNull(1);
        } catch(FiscalPrinterException fpe) {
            throw fpe;
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    public InDataPacket closeFN(Cashier cashier) throws FiscalPrinterException {
        try {
            // Закрыть архив ФН, распечатать итоговый отчет
            return  pc.sendRequest(Command.CLOSE_FN_ARCHIVE, new OutDataPacket(getCashierName(cashier)));
        } catch(FiscalPrinterException fpe) {
            throw fpe;
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void clearFNArchive() throws FiscalPrinterException {
        try {
            pc.sendRequest(Command.CLEAR_FN_ARCHIVE);
        } catch(FiscalPrinterException fpe) {
            throw fpe;
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void printCurrentFNReport(Cashier cashier) throws FiscalPrinterException {
        try {
            // Печать текущего отчета ФН
            OutDataPacket dp = new OutDataPacket(getCashierName(cashier));
            pc.sendRequest(Command.PRINT_CURRENT_FN_REPORT, dp);
        } catch(FiscalPrinterException fpe) {
            throw fpe;
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void printFNDocument(long docNumber) throws FiscalPrinterException {
        try {
            OutDataPacket dp = new OutDataPacket(docNumber);
            pc.sendRequest(Command.PRINT_FN_DOCUMENT, dp);
        } catch(FiscalPrinterException fpe) {
            throw fpe;
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void technologicalReset(LocalDateTime date) throws FiscalPrinterException {
        try {
            OutDataPacket dp = new OutDataPacket(date);
            pc.sendRequest(Command.TECHNOLOGICAL_RESET, dp);
        } catch(FiscalPrinterException fpe) {
            throw fpe;
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    public boolean isFnAlmostFull() throws FiscalPrinterException {
        try {
            // Almost-full is bit 2 of field 3 of the GET_FN_INFO 2 reply.
            return BytesUtils.hasBit(pc.sendRequest(Command.GET_FN_INFO, 2).getIntValue(3), 2);
        } catch(FiscalPrinterException fpe) {
            throw fpe;
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    public boolean lastDocumentHasOfdConfirmation() {
        try {
            // Fetches the last document number first, which itself depends on the FN flag, then
            // asks GET_FN_INFO 11 about that document.
            OutDataPacket dp = new OutDataPacket(11).putLongValue(getLastFiscalDocumentNumber());
            int intValue = pc.sendRequest(Command.GET_FN_INFO, dp).getIntValue(0);
            Log.debug("lastDocumentHasOfdConfirmation is {}", intValue);
            // Only a value of exactly 1 counts as confirmed; 0 or any other value gives false.
            return intValue == 1;
        } catch(FiscalPrinterException fpe) {
            throw fpe;
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void keyActivation(String key) throws FiscalPrinterException {
        // No try block: any exception propagates as thrown, unwrapped. The packet carries 1
        // followed by the key string.
        pc.sendRequest(Command.KEY_ACTIVATION, new OutDataPacket().putIntValue(1).putStringValue(key));
    }

    public LocalDateTime getShiftOpenTime() {
        try {
            // Date and time come from fields 1 and 2 of GET_INFO 17; any failure is logged and
            // gives null, which callers must handle.
            return pc.sendRequest(Command.GET_INFO, 17).getDateAndTimeValues(1, 2);
        } catch(Exception e) {
            Log.warn("Can't get shift open time. Error: {}", e.getMessage());
            return null;
        }
    }

    public boolean isTax20Activate() {
        try {
            int intValue = pc.sendRequest(Command.GET_INFO, 40).getIntValue(1);
            // Any non-zero value of field 1 means active; on failure false is returned, so an
            // error cannot be told apart from an inactive state.
            return intValue != 0;
        } catch(Exception e) {
            Log.warn("Can't get tax20 active state. Error: {}", e.getMessage());
            return false;
        }
    }

}
