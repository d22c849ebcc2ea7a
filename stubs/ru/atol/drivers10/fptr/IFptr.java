/*
 * Stand-in for the ATOL fiscal printer driver (driver 10, Java binding ru.atol.drivers10.fptr), which
 * no public registry serves: only the members the program calls. Not the vendor's code.
 */
package ru.atol.drivers10.fptr;

import java.util.Date;

/**
 * The driver's command interface: parameters are set by number, a command returns 0 on success or
 * -1, and the error is then read with errorCode/errorDescription.
 */
public interface IFptr {

	int errorCode();

	String errorDescription();

	boolean isOpened();

	void setSingleSetting(String key, String value);

	void setParam(int param, int value);

	void setParam(int param, long value);

	void setParam(int param, double value);

	void setParam(int param, boolean value);

	void setParam(int param, String value);

	void setParam(int param, byte[] value);

	void setParam(int param, Date value);

	long getParamInt(int param);

	double getParamDouble(int param);

	boolean getParamBool(int param);

	String getParamString(int param);

	byte[] getParamByteArray(int param);

	Date getParamDateTime(int param);

	int applySingleSettings();

	int beginNonfiscalDocument();

	int beginReadRecords();

	int cancelReceipt();

	int cashIncome();

	int cashOutcome();

	int checkDocumentClosed();

	int clearPictures();

	int close();

	int closeReceipt();

	int commitSettings();

	int continuePrint();

	int endNonfiscalDocument();

	int endReadRecords();

	int fnOperation();

	int fnQueryData();

	int open();

	int openDrawer();

	int openReceipt();

	int openShift();

	int operatorLogin();

	int parseMarkingCode();

	int payment();

	int printBarcode();

	int printPicture();

	int printText();

	int queryData();

	int readNextRecord();

	int registration();

	int report();

	int uploadPictureCliche();

	int utilFormTlv();

	int writeDateTime();

	int writeDeviceSetting();

}
