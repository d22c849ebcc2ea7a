/*
 * Stand-in for the ATOL fiscal printer driver (driver 10, Java binding ru.atol.drivers10.fptr), which
 * no public registry serves. The real class loads the native driver library; this one has no device:
 * it keeps the parameters set on it, reads back what was set (or 0/empty), and every command
 * succeeds. Not the vendor's code.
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

	/**
	 * @param libraryPath where the native driver would be loaded from; unused here
	 */
	public Fptr(String libraryPath) {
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
		return ok();
	}

	@Override
	public int cancelReceipt() {
		return ok();
	}

	@Override
	public int cashIncome() {
		return ok();
	}

	@Override
	public int cashOutcome() {
		return ok();
	}

	@Override
	public int checkDocumentClosed() {
		return ok();
	}

	@Override
	public int clearPictures() {
		return ok();
	}

	@Override
	public int closeReceipt() {
		return ok();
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
		return ok();
	}

	@Override
	public int fnQueryData() {
		return ok();
	}

	@Override
	public int openDrawer() {
		return ok();
	}

	@Override
	public int openReceipt() {
		return ok();
	}

	@Override
	public int openShift() {
		return ok();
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
		return ok();
	}

	@Override
	public int readNextRecord() {
		return ok();
	}

	@Override
	public int registration() {
		return ok();
	}

	@Override
	public int report() {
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
