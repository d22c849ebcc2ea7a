/*
 * Mutable snapshot of device state: counters, flags, mode and sub-state, port, clock, serial
 * number, last closed shift and inn. Setters fill it and toString prints it, with no checks on any
 * value.
 */
package ru.vallera.pos.fiscalprinter.shtrih.presentation;

import java.time.LocalDateTime;
import java.util.StringJoiner;

public class ShtrihStateDescription {
	
	private int number;
	private int currentDocNo;
	/**
	 * Null until set; toString then prints flags=null instead of the hex form from ShtrihFlags.
	 */
	private ShtrihFlags flags;
	private ShtrihMode mode;
	private ShtrihSubState subState;
	private int port;
	/**
	 * Printed through LocalDateTime.toString, so the time part is kept.
	 */
	private LocalDateTime currentTime;
	private String serialNumber;
	private int lastClosedShiftNo;
	/**
	 * Kept as a String here, while ShtrihFiscalizationResult keeps its inn as a long.
	 */
	private String inn;

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public int getCurrentDocNo() {
		return currentDocNo;
	}

	public void setCurrentDocNo(int currentDocNo) {
		this.currentDocNo = currentDocNo;
	}

	public ShtrihFlags getFlags() {
		return flags;
	}

	public void setFlags(ShtrihFlags flags) {
		this.flags = flags;
	}

	public ShtrihMode getMode() {
		return mode;
	}

	public void setMode(ShtrihMode mode) {
		this.mode = mode;
	}

	public ShtrihSubState getSubState() {
		return subState;
	}

	public void setSubState(ShtrihSubState subState) {
		this.subState = subState;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public LocalDateTime getCurrentTime() {
		return currentTime;
	}

	public void setCurrentTime(LocalDateTime currentTime) {
		this.currentTime = currentTime;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public int getLastClosedShiftNo() {
		return lastClosedShiftNo;
	}

	public void setLastClosedShiftNo(int lastClosedShiftNo) {
		this.lastClosedShiftNo = lastClosedShiftNo;
	}

	public String getInn() {
		return inn;
	}

	public void setInn(String inn) {
		this.inn = inn;
	}

	@Override
	public String toString() {
		// Joins name=value pairs with commas inside ShtrihStateDescription[...]. Only serialNumber
		// is wrapped in single quotes, so an unset serial prints as 'null'.
		return new StringJoiner(", ", ShtrihStateDescription.class.getSimpleName() + "[", "]")
				.add("number=" + number)
				.add("currentDocNo=" + currentDocNo)
				.add("flags=" + flags)
				.add("mode=" + mode)
				.add("subState=" + subState)
				.add("port=" + port)
				.add("currentTime=" + currentTime)
				.add("serialNumber='" + serialNumber + "'")
				.add("lastClosedShiftNo=" + lastClosedShiftNo)
				.add("inn=" + inn)
				.toString();
	}
}
