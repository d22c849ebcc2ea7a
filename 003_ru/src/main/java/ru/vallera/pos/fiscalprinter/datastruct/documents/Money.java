/*
 * Describes a cash-money document: an operation type, check number, point-of-sale id, a list of
 * banknotes with an optional coin sum, and flags for inventory and for printing. getValue turns
 * the notes and coins into one total.
 */
package ru.vallera.pos.fiscalprinter.datastruct.documents;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import ru.vallera.pos.InventoryOperationType;

public class Money extends BaseFiscalDocument {
	private InventoryOperationType operationType;	//тип операции
	private long checkNumber;
	private List<BankNote> bankNotes = new ArrayList<BankNote>();
	private Long sumCoins;
	private long posId;
	private boolean inventoryDocument;
	/**
	 * Printing is on by default; notPrintDocument reports the inverse, so it is true only after
	 * setPrintDocument(false).
	 */
	private boolean printDocument = true;

	public InventoryOperationType getOperationType() {
		return operationType;
	}

	public boolean isInventoryDocument() {
		return inventoryDocument;
	}

	public void setInventoryDocument(boolean inventoryDocument) {
		this.inventoryDocument = inventoryDocument;
	}

	public boolean notPrintDocument() {
		return !printDocument;
	}

	public void setPrintDocument(boolean printDocument) {
		this.printDocument = printDocument;
	}

	public void setOperationType(InventoryOperationType operationType) {
		this.operationType = operationType;
	}

	@Override
	public long getCheckNumber() {
		return checkNumber;
	}

	@Override
	public Money setCheckNumber(long checkNumber) {
		this.checkNumber = checkNumber;
		return this;
	}

	public List<BankNote> getBankNotes() {
		return bankNotes;
	}

	public void setBankNotes(List<BankNote> bankNotes) {
		this.bankNotes = bankNotes;
	}

	public Long getSumCoins() {
		return sumCoins;
	}

	public void setSumCoins(Long sumCoins) {
		this.sumCoins = sumCoins;
	}


	@Override
	public void setPosId(long posId) {
		this.posId = posId;
	}

	@Override
	public long getPosId() {
		return posId;
	}

	/**
	 * Adds value times count for each banknote, treating a missing count as 1 and writing that 1
	 * back into the note, then adds the coin sum when present: notes 100 x 3 and 50 x null with
	 * coins 25 give 300 + 50 + 25 = 375.
	 */
	public long getValue() {
		long sum = 0;
		for (BankNote bn : getBankNotes()){
			long value = bn.getValue();
			if (bn.getCount() == null) {
				bn.setCount(1L);
			}
			long quant = bn.getCount();
			sum += value*quant;
		}
		if (getSumCoins() != null){
			sum += getSumCoins();
		}
		return sum;
	}

	@Override
	public String toString() {
		return new StringJoiner(", ", Money.class.getSimpleName() + "[", "]")
				.add("operationType=" + operationType)
				.add("checkNumber=" + checkNumber)
				.add("bankNotes=" + bankNotes)
				.add("sumCoins=" + sumCoins)
				.add("posId=" + posId)
				.add("inventoryDocument=" + inventoryDocument)
				.toString();
	}
}
