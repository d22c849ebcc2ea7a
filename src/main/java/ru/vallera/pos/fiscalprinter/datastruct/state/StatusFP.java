/*
 * Describes the fiscal printer's state as a Status category that starts at NORMAL, two raw integer
 * fields and a list of texts. The fluent setters let the factory methods build a state in one
 * expression.
 */
package ru.vallera.pos.fiscalprinter.datastruct.state;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The state of the fiscal printer: overall status, the device's raw status bits and texts for the
 * cashier.
 */
public class StatusFP implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Status {
		NORMAL,
		END_PAPER,
		OPEN_COVER,
		SHIFT_IS_OVER,
		OPERATION_LOCKED,
		FATAL
	}

	/**
	 * A new object is NORMAL, with zero codes and an empty list, which is exactly what
	 * normalStatus returns.
	 */
	private Status status = Status.NORMAL;
	private int intStatus;
	private int documentStatus;
	private List<String> descriptions = new ArrayList<>();

	public static StatusFP normalStatus() {
		return new StatusFP();
	}

	public static StatusFP operationLocked() {
		// setStatus returns this, so the locked state is built and returned in one chain.
		return new StatusFP().setStatus(Status.OPERATION_LOCKED);
	}

	public Status getStatus() {
		return status;
	}

	public StatusFP setStatus(Status status) {
		this.status = status;
		return this;
	}

	public int getIntStatus() {
		return intStatus;
	}

	public void setIntStatus(int intStatus) {
		this.intStatus = intStatus;
	}

	public int getDocumentStatus() {
		return documentStatus;
	}

	public void setDocumentStatus(int documentStatus) {
		this.documentStatus = documentStatus;
	}

	public List<String> getDescriptions() {
		return descriptions;
	}

	public StatusFP setDescriptions(List<String> descriptions) {
		// Copies the argument, so later changes to it do not reach this state; a null argument
		// throws NullPointerException.
		this.descriptions = new ArrayList<>(descriptions);
		return this;
	}

	public void addDescription(String description) {
		// getDescriptions hands out this same list, so changes made through it also change this
		// state.
		descriptions.add(description);
	}

	@Override
	public String toString() {
		// Prints, for example, END_PAPER [a, b]; the integer codes are left out.
		return status + " " + descriptions;
	}
}
