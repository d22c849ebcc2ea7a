package ru.vallera.pos.techprocess;

import ru.vallera.pos.check.ReportShiftEntity;
import ru.vallera.pos.check.ReportShiftType;
import ru.vallera.pos.check.ShiftStatusData;
import ru.vallera.pos.fiscalprinter.datastruct.documents.ShiftCounters;
import ru.cynelin.utils.time.Now;

public class TPUtils {

    public static ReportShiftEntity countersToReport(ShiftCounters counters, ReportShiftType shiftReportType) {
        ReportShiftEntity report = new ReportShiftEntity();
        report.setReportShiftType(shiftReportType);
        // The creation date is the current time, not a time taken from the counters.
        report.setDateCreate(Now.date());
        report.setSumCashPurchase(counters.getSumCashPurchase());
        report.setSumCashlessPurchase(counters.getSumCashlessPurchase());
        report.setSumCashReturn(counters.getSumCashReturn());
        report.setSumCashlessReturn(counters.getSumCashlessReturn());
        report.setCountCashPurchase(counters.getCountCashPurchase());
        report.setCountCashlessPurchase(counters.getCountCashlessPurchase());
        report.setCountCashReturn(counters.getCountCashReturn());
        report.setCountCashlessReturn(counters.getCountCashlessReturn());
        report.setCountReturn(counters.getCountReturn());
        // Sale counters feed the purchase fields: getCountSale goes to countPurchase and
        // getSumSale to sumPurchaseFiscal.
        report.setCountPurchase(counters.getCountSale());
        report.setSumCashEnd(counters.getSumCashEnd());
        report.setSumPurchaseFiscal(counters.getSumSale());
        report.setSumReturnFiscal(counters.getSumReturn());
        report.setCountOutflow(counters.getCountOutflow());
        report.setCountOutflowReturn(counters.getCountOutflowReturn());
        report.setOutflowSumFiscal(counters.getOutflowSum());
        report.setOutflowSumReturnFiscal(counters.getOutflowSumReturn());
        return report;
    }

    /**
     * True only when the data and every listed field are non-null. One missing field rejects the
     * whole status.
     */
    public static boolean validateFiscalPrinterStatusData(ShiftStatusData toValidate) {
        return (toValidate != null
        		&& toValidate.getRegNum() != null
                && toValidate.getShiftNum() != null
                && toValidate.isShiftOpen() != null
                && toValidate.getCountAnnul() != null
                && toValidate.getCountCashIn() != null
                && toValidate.getCountCashOut() != null
                && toValidate.getSPND() != null);
    }

    /**
     * Проверяет, нужно ли закрывать текущую открытую смену в БД на кассе
     * @param fpData данные текущей смены на ФР
     * @param dbData данные текущей смены в БД
     * @return <code>true</code> - смену в БД нужно закрывать
     *          <br><code>false</code> - смену в БД закрывать не нужно
     */
    public static boolean isCurrentDBShiftToClose(ShiftStatusData fpData, ShiftStatusData dbData){
    	// Without a DB registration number the DB shift is never closed.
    	if (dbData.getRegNum() == null)
    		return false;
    	// Any registration-number mismatch, including a null FP number, skips both keep cases and
    	// returns true.
    	if (dbData.getRegNum().equals(fpData.getRegNum())){
    		//все совпадает и смена открыта и на ФР, и в БД - закрывать не нужно
        	if (dbData.getShiftNum() != null && fpData.getShiftNum().equals(dbData.getShiftNum()) && dbData.isShiftOpen() && fpData.isShiftOpen()){
                return false;
            }
        	//смена на ФР закрыта, а в БД открыта смена со следующим номером - закрывать не нужно
            else if (!fpData.isShiftOpen() && dbData.isShiftOpen() && (fpData.getShiftNum() == dbData.getShiftNum() - 1)){
            	return false;
            }
    	}
    	//смена в БД не соответствует смене на ФР,
    	//либо рег.номер смены на ФР не совпадает с рег.номером смены в БД
    	return true;
    }
}
