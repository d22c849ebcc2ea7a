/*
 * Stand-in for the ATOL fiscal printer driver (driver 10, Java binding ru.atol.drivers10.fptr), which
 * no public registry serves. The real class loads the native driver library; this one has no device:
 * it keeps the parameters set on it, reads back what was set (or 0/empty), and every command
 * succeeds. It keeps a small device state: a fiscal ATOL with an FN, the shift (opened by openShift
 * or the first receipt, closed by the Z report) and the fiscal document counter, which queryData
 * and fnQueryData report, the FN registration (fnOperation registers, re-registers or closes the FN,
 * each a fiscal document) and the documents kept by number (read back as their FD number tag 1040,
 * printed by report type 7). Not the vendor's code.
 */
package ru.atol.drivers10.fptr;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Fptr implements IFptr {

	private final Map<Integer, Object> params = new HashMap<>();
	private final Map<String, String> settings = new HashMap<>();
	private boolean opened;
	private int errorCode;
	private String errorDescription = "Ошибок нет";
	private boolean shiftOpened;
	private long shiftNumber;
	private long documentNumber;
	private long receiptType;
	private boolean fnFiscal = true;
	private long recordFd;

	private int document() {
		documentNumber++;
		return ok();
	}

	/**
	 * @param libraryPath where the native driver would be loaded from; unused here
	 */
	public Fptr(String libraryPath) {
	}

	/** No document with the number in 65598 in the FN (the driver's error 0xDA). */
	private boolean noDocument() {
		long fd = getParamInt(65598);
		if (fd >= 1 && fd <= documentNumber) {
			return false;
		}
		errorCode = 0xDA;
		errorDescription = "Нет запрошенных данных";
		return true;
	}

	private int ok() {
		errorCode = 0;
		errorDescription = "Ошибок нет";
		return 0;
	}

	@Override
	public int errorCode() {
		return errorCode;
	}

	@Override
	public String errorDescription() {
		return errorDescription;
	}

	@Override
	public boolean isOpened() {
		return opened;
	}

	@Override
	public void setSingleSetting(String key, String value) {
		settings.put(key, value);
	}

	@Override
	public void setParam(int param, int value) {
		params.put(param, (long) value);
	}

	@Override
	public void setParam(int param, long value) {
		params.put(param, value);
	}

	@Override
	public void setParam(int param, double value) {
		params.put(param, value);
	}

	@Override
	public void setParam(int param, boolean value) {
		params.put(param, value);
	}

	@Override
	public void setParam(int param, String value) {
		params.put(param, value);
	}

	@Override
	public void setParam(int param, byte[] value) {
		params.put(param, value);
	}

	@Override
	public void setParam(int param, Date value) {
		params.put(param, value);
	}

	@Override
	public long getParamInt(int param) {
		Object v = params.get(param);
		return v instanceof Number ? ((Number) v).longValue() : 0L;
	}

	@Override
	public double getParamDouble(int param) {
		Object v = params.get(param);
		return v instanceof Number ? ((Number) v).doubleValue() : 0d;
	}

	@Override
	public boolean getParamBool(int param) {
		return Boolean.TRUE.equals(params.get(param));
	}

	@Override
	public String getParamString(int param) {
		Object v = params.get(param);
		return v == null ? "" : v.toString();
	}

	@Override
	public byte[] getParamByteArray(int param) {
		Object v = params.get(param);
		return v instanceof byte[] ? (byte[]) v : new byte[0];
	}

	@Override
	public Date getParamDateTime(int param) {
		Object v = params.get(param);
		return v instanceof Date ? (Date) v : new Date();
	}

	@Override
	public int open() {
		opened = true;
		return ok();
	}

	@Override
	public int close() {
		opened = false;
		return ok();
	}

	@Override
	public int applySingleSettings() {
		return ok();
	}

	@Override
	public int beginNonfiscalDocument() {
		return ok();
	}

	@Override
	public int beginReadRecords() {
		if (noDocument()) {
			return -1;
		}
		recordFd = getParamInt(65598);
		params.put(65764, "fd" + recordFd);
		return ok();
	}

	@Override
	public int cancelReceipt() {
		receiptType = 0;
		return ok();
	}

	@Override
	public int cashIncome() {
		return document();
	}

	@Override
	public int cashOutcome() {
		return document();
	}

	@Override
	public int checkDocumentClosed() {
		params.put(65644, true);
		params.put(65709, true);
		return ok();
	}

	@Override
	public int clearPictures() {
		return ok();
	}

	@Override
	public int closeReceipt() {
		receiptType = 0;
		if (!shiftOpened) {
			shiftOpened = true;
			shiftNumber++;
		}
		return document();
	}

	@Override
	public int commitSettings() {
		return ok();
	}

	@Override
	public int continuePrint() {
		return ok();
	}

	@Override
	public int endNonfiscalDocument() {
		return ok();
	}

	@Override
	public int endReadRecords() {
		return ok();
	}

	@Override
	public int fnOperation() {
		// operation 0 registers the FN, 2 re-registers, 3 closes it
		long operation = getParamInt(65647);
		fnFiscal = operation != 3;
		return document();
	}

	@Override
	public int fnQueryData() {
		switch ((int) getParamInt(65622)) {
			case 0: // tag value
				params.put(65624, getParamInt(65623) == 1018 ? "7700000000" : getParamInt(65623) == 1037 ? "0000000001012345" : "");
				break;
			case 2: // FN info
				params.put(65559, "9999078900001234");
				break;
			case 7: // FFD versions
				params.put(65629, 120L);
				break;
			default: // last registration, last document
				params.put(65598, documentNumber);
				params.put(65626, String.valueOf(1000000000L + documentNumber));
		}
		return ok();
	}

	@Override
	public int openDrawer() {
		return ok();
	}

	@Override
	public int openReceipt() {
		receiptType = getParamInt(65545);
		return ok();
	}

	@Override
	public int openShift() {
		if (shiftOpened) {
			errorCode = 68;
			errorDescription = "Смена открыта - операция невозможна";
			return -1;
		}
		shiftOpened = true;
		shiftNumber++;
		return document();
	}

	@Override
	public int operatorLogin() {
		return ok();
	}

	@Override
	public int parseMarkingCode() {
		return ok();
	}

	@Override
	public int payment() {
		return ok();
	}

	@Override
	public int printBarcode() {
		return ok();
	}

	@Override
	public int printPicture() {
		return ok();
	}

	@Override
	public int printText() {
		return ok();
	}

	@Override
	public int queryData() {
		params.put(65559, "00106700000001");
		params.put(65603, "АТОЛ 30Ф");
		params.put(65604, "5.8.100");
		params.put(65591, true);
		params.put(65662, fnFiscal);
		params.put(65592, shiftOpened ? 1L : 0L);
		params.put(65599, shiftNumber);
		params.put(65545, receiptType);
		params.put(65601, 48L);
		params.put(65602, 576L);
		return ok();
	}

	@Override
	public int readNextRecord() {
		if (recordFd == 0) {
			errorCode = 0xDB;
			errorDescription = "Записи закончились";
			return -1;
		}
		params.put(65623, 1040L);
		params.put(65624, java.nio.ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt((int) recordFd).array());
		recordFd = 0;
		return ok();
	}

	@Override
	public int registration() {
		return ok();
	}

	@Override
	public int report() {
		// report type 0 is the Z report (closes the shift)
		if (getParamInt(65546) == 0 && shiftOpened) {
			shiftOpened = false;
			return document();
		}
		// report type 7 prints an FN document by its number
		if (getParamInt(65546) == 7 && noDocument()) {
			return -1;
		}
		return ok();
	}

	@Override
	public int uploadPictureCliche() {
		return ok();
	}

	@Override
	public int utilFormTlv() {
		return ok();
	}

	@Override
	public int writeDateTime() {
		return ok();
	}

	@Override
	public int writeDeviceSetting() {
		return ok();
	}

}
