/*
 * Holds the serial and screen settings of a text customer display; the serial display plugin takes
 * the encoding for text bytes and the column count as its line width.
 */
package ru.vallera.pos.customerdisplay;

/**
 * Port and screen settings of a line (text) customer display: 9600 8N1, cp866, 2 rows of 20
 * characters unless set otherwise.
 */
public class LineDisplayConfig {

	private String port;
	private int baudRate = 9600;
	private int dataBits = 8;
	private int stopBits = 1;
	/**
	 * 0 is the N of the default 8N1 frame.
	 */
	private int parity = 0;
	/**
	 * Given to String.getBytes as a charset name, so it must name a charset the JVM knows.
	 */
	private String encoding = "cp866";
	private int rowsCount = 2;
	private int columnsCount = 20;

	public String getPort() {
		return port;
	}

	public int getBaudRate() {
		return baudRate;
	}

	public void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
	}

	public int getDataBits() {
		return dataBits;
	}

	public void setDataBits(int dataBits) {
		this.dataBits = dataBits;
	}

	public int getStopBits() {
		return stopBits;
	}

	public void setStopBits(int stopBits) {
		this.stopBits = stopBits;
	}

	public int getParity() {
		return parity;
	}

	public void setParity(int parity) {
		this.parity = parity;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public int getRowsCount() {
		return rowsCount;
	}

	public void setRowsCount(int rowsCount) {
		this.rowsCount = rowsCount;
	}

	public int getColumnsCount() {
		return columnsCount;
	}

	public void setColumnsCount(int columnsCount) {
		this.columnsCount = columnsCount;
	}
}
